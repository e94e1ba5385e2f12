package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;

/**
 * Resource of a HTML document (e.g. a style sheet) which is placed in the document head.
 */
public abstract class HtmlResource {

	/** Creates the element to place in the document head */
	public abstract Element createElement();
}
