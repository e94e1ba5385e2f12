package org.vellario.ext.org.magicwerk.brownies.core.doc;

/**
 * Block of a document, which holds its content.
 */
public class DocBlock extends DocElem {
}
