package org.vellario.ext.org.magicwerk.brownies.html;

/**
 * Part of a HTML document: content for the body together with the resources it needs.
 */
public interface HtmlDoclet extends IHtmlContent {

	/** Returns the resources needed by the content */
	HtmlResources getResources();
}
