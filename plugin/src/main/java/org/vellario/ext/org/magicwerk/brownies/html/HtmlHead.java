/*
 * Wraps a head element, either newly created or taken from an existing document tree.
 */
package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;

/**
 * HTML head element.
 */
public class HtmlHead extends HtmlElement {

	public HtmlHead() {
		super("head");
	}

	public HtmlHead(Element elem) {
		super(elem);
	}
}
