package org.vellario.ext.org.magicwerk.brownies.html;

/**
 * Object which provides HTML content.
 */
public interface IHtmlContent {

	/** Returns the HTML element holding the content */
	IHtmlElement getContent();
}
