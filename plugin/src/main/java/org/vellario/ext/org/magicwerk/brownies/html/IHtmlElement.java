package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;

/**
 * HTML element.
 */
public interface IHtmlElement {

	/** Returns the wrapped JDOM element */
	Element getElement();

	/** Returns the HTML document the element belongs to */
	HtmlDocument getHtmlDocument();

	/** Appends element as child */
	IHtmlElement addElem(IHtmlElement e);

	/** Appends element as child, moving it if it already has a parent */
	IHtmlElement addContent(IHtmlElement e);

	/** Appends element as child and returns it */
	<T extends IHtmlElement> T newElem(T e);

	String getId();

	IHtmlElement setId(String id);

	IHtmlElement setClass(String clazz);

	IHtmlElement setClass(String... clazzes);

	IHtmlElement addClass(String clazz);

	IHtmlElement removeClass(String clazz);

	IHtmlElement setStyle(String style);

	IHtmlElement setTitle(String title);
}
