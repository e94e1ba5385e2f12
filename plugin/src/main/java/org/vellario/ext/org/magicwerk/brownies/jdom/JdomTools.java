package org.vellario.ext.org.magicwerk.brownies.jdom;

import java.util.List;

import org.vellario.ext.org.jdom2.Content;
import org.vellario.ext.org.jdom2.Element;
import org.vellario.ext.org.jdom2.Parent;
import org.vellario.ext.org.jdom2.output.Format;
import org.vellario.ext.org.jdom2.output.XMLOutputter;

/**
 * Helper methods for JDOM elements.
 */
public class JdomTools {

	/**
	 * Returns the topmost element of the tree the element belongs to.
	 *
	 * @param elem	element
	 * @return		root element (the element itself if it has no parent element)
	 */
	public static Element getRoot(Element elem) {
		Element root = elem;
		while (root.getParentElement() != null) {
			root = root.getParentElement();
		}
		return root;
	}

	/**
	 * Appends copies of the content of the source element to the destination element.
	 *
	 * @param dst	destination element
	 * @param src	source element (not changed)
	 */
	public static void copyElementContent(Element dst, Element src) {
		copyElementContent(dst, dst.getContentSize(), src);
	}

	/**
	 * Inserts copies of the content of the source element into the destination element.
	 *
	 * @param dst	destination element
	 * @param index	index in the destination's content where to insert
	 * @param src	source element (not changed)
	 */
	public static void copyElementContent(Element dst, int index, Element src) {
		List<Content> copy = src.cloneContent();
		dst.addContent(index, copy);
	}

	/**
	 * Inserts an element as sibling directly before the reference element.
	 *
	 * @param e		element to insert
	 * @param ref	reference element which must have a parent
	 */
	public static void addBefore(Element e, Element ref) {
		Parent parent = ref.getParent();
		parent.addContent(parent.indexOf(ref), e);
	}

	/**
	 * Inserts an element as sibling directly after the reference element.
	 *
	 * @param e		element to insert
	 * @param ref	reference element which must have a parent
	 */
	public static void addAfter(Element e, Element ref) {
		Parent parent = ref.getParent();
		parent.addContent(parent.indexOf(ref) + 1, e);
	}

	/**
	 * Appends an element to the parent's content.
	 * If the child already has a parent, it is moved.
	 *
	 * @param parent	parent element
	 * @param child		child element to add
	 */
	public static void addContent(Element parent, Element child) {
		child.detach();
		parent.addContent(child);
	}

	/**
	 * Returns the element with its content as XML text.
	 *
	 * @param elem	element
	 * @return		XML text
	 */
	public static String print(Element elem) {
		return new XMLOutputter(Format.getRawFormat()).outputString(elem);
	}

	/**
	 * Returns the text of the named child element.
	 *
	 * @param elem	element
	 * @param name	name of child element
	 * @return		text of child element, null if there is no such child
	 */
	public static String getChildText(Element elem, String name) {
		return elem.getChildText(name);
	}

	/**
	 * Returns the value of the named attribute.
	 *
	 * @param elem	element
	 * @param name	attribute name
	 * @return		attribute value, null if there is no such attribute
	 */
	public static String getAttributeValue(Element elem, String name) {
		return elem.getAttributeValue(name);
	}

	/**
	 * Sets the text of the named child element. The child is created if it does not exist yet.
	 *
	 * @param elem	element
	 * @param name	name of child element
	 * @param value	text to set
	 */
	public static void setTextValue(Element elem, String name, String value) {
		Element child = elem.getChild(name);
		if (child == null) {
			child = new Element(name);
			elem.addContent(child);
		}
		child.setText(value);
	}

	/**
	 * Sets the value of the named attribute.
	 *
	 * @param elem	element
	 * @param name	attribute name
	 * @param value	attribute value
	 */
	public static void setAttributeValue(Element elem, String name, String value) {
		elem.setAttribute(name, value);
	}

	/**
	 * Returns the URI of the default namespace in scope of the element.
	 *
	 * @param elem	element
	 * @return		namespace URI, "" if there is no default namespace
	 */
	public static String getDefaultNamespace(Element elem) {
		return elem.getNamespace("").getURI();
	}
}
