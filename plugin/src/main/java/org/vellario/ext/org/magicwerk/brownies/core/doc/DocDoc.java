/*
 * Document element that holds one DocBlock of content, created together with the node.
 */
package org.vellario.ext.org.magicwerk.brownies.core.doc;

/** A document node.
 *
 */
public class DocDoc extends DocElem {

    DocBlock content = new DocBlock();

    public DocBlock getContent() {
        return content;
    }

}
