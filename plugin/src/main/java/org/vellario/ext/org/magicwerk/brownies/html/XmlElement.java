package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;
import org.vellario.ext.org.jdom2.Text;

/**
 * XML element: wrapper around a JDOM element offering methods which can be chained.
 */
public class XmlElement {

	/** Wrapped JDOM element */
	Element element;

	/**
	 * Constructor for subclasses which set the element themselves.
	 */
	public XmlElement() {
	}

	public XmlElement(Element element) {
		this.element = element;
	}

	public Element getElement() {
		return element;
	}

	/** Appends text */
	public XmlElement addText(String text) {
		element.addContent(new Text(text));
		return this;
	}

	/** Appends JDOM element as child */
	public XmlElement addElem(Element elem) {
		element.addContent(elem);
		return this;
	}

	/**
	 * Appends a new child element.
	 *
	 * @param elemName	name of the new element
	 * @return			new child element
	 */
	public XmlElement newElem(String elemName) {
		Element e = new Element(elemName);
		addElem(e);
		return new XmlElement(e);
	}

	/** Returns the attribute value or null if it is not set */
	public String getAttribute(String name) {
		return element.getAttributeValue(name);
	}

	/**
	 * Sets the attribute value.
	 *
	 * @param name	attribute name
	 * @param value	attribute value, null removes the attribute
	 * @return		this element
	 */
	public XmlElement setAttribute(String name, String value) {
		if (value == null) {
			element.removeAttribute(name);
		} else {
			element.setAttribute(name, value);
		}
		return this;
	}
}
