package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;

/**
 * HTML element holding a block of content, e.g. the body.
 */
public class HtmlBlock extends HtmlElement {

	public HtmlBlock(String elem) {
		super(elem);
	}

	public HtmlBlock(Element elem) {
		super(elem);
	}
}
