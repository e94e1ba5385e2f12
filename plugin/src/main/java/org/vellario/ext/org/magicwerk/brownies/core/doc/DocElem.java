package org.vellario.ext.org.magicwerk.brownies.core.doc;

/**
 * Element of a document.
 */
public class DocElem {
}
