package org.vellario.ext.org.magicwerk.brownies.html;

import java.util.ArrayList;
import java.util.List;

import org.vellario.ext.org.jdom2.Element;

/**
 * HTML document with head and body.
 */
public class HtmlDocument {

	Element root;
	HtmlHead head;
	HtmlBlock body;
	List<HtmlResource> resources = new ArrayList<>();

	/**
	 * Creates a new document with empty head and body.
	 */
	public HtmlDocument() {
		root = new Element("html");
		head = new HtmlHead();
		body = new HtmlBlock("body");
		root.addContent(head.getElement());
		root.addContent(body.getElement());
	}

	/**
	 * Creates document for existing root element.
	 * Head and body are null if the root has no such child.
	 *
	 * @param root	root element
	 */
	public HtmlDocument(Element root) {
		this.root = root;
		Element h = root.getChild("head");
		head = (h != null) ? new HtmlHead(h) : null;
		Element b = root.getChild("body");
		body = (b != null) ? new HtmlBlock(b) : null;
	}

	/** Returns the root element */
	public Element getElement() {
		return root;
	}

	public HtmlHead getHead() {
		return head;
	}

	public HtmlBlock getBody() {
		return body;
	}

	/** Returns the resources added to the document */
	public List<HtmlResource> getResources() {
		return resources;
	}

	/**
	 * Adds resource to head.
	 */
	public void addResource(HtmlResource res) {
		resources.add(res);
		head.addElem(res.createElement());
	}

	public void addResources(HtmlResources res) {
		for (HtmlResource r : res) {
			addResource(r);
		}
	}

	/**
	 * Adds the doclet's resources and appends its content to the body.
	 */
	public void addDoclet(HtmlDoclet doclet) {
		addResources(doclet.getResources());
		body.addElem(doclet.getContent());
	}
}
