package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;

/**
 * JDOM element used as container: when added to an element, its content is merged into it
 * and the container element itself is not inserted.
 */
public class XmlElementContainer extends Element {

	private static final long serialVersionUID = 1L;
}
