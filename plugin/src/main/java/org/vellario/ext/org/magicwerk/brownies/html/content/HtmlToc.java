package org.vellario.ext.org.magicwerk.brownies.html.content;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.vellario.ext.org.jdom2.Element;
import org.vellario.ext.org.jdom2.filter.Filters;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlBlock;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlElement;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlResources;
import org.vellario.ext.org.magicwerk.brownies.html.StyleResource;

/**
 * Table of contents: nested list of links to the headings of a HTML block.
 */
public class HtmlToc {

	/** Resources needed by the TOC: the default style and the style of the TOC */
	public static final HtmlResources RESOURCE = new HtmlResources(StyleResource.INSTANCE,
			new StyleResource(".toc { border: 1px solid #c0c0c0; background-color: #f8f8f8; padding: 2px 12px; margin-bottom: 8px; }\n"
					+ ".toc ul { list-style-type: none; padding-left: 16px; margin: 2px 0; }\n"));

	/**
	 * Builds TOC for the headings (h1 to h6) in the block.
	 * Headings without id get one, so the TOC can link to them.
	 *
	 * @param block	block with headings
	 * @return		element holding the TOC
	 */
	public HtmlElement buildToc(HtmlBlock block) {
		List<Element> headings = new ArrayList<>();
		for (Element e : block.getElement().getDescendants(Filters.element())) {
			if (e.getName().matches("h[1-6]")) {
				headings.add(e);
			}
		}

		Element root = new Element("ul");
		Deque<Element> lists = new ArrayDeque<>();
		Deque<Integer> levels = new ArrayDeque<>();
		lists.push(root);
		// Headings of the level of the first one are the top level
		levels.push(headings.isEmpty() ? 1 : headings.get(0).getName().charAt(1) - '0');
		Element lastItem = null;
		for (int i = 0; i < headings.size(); i++) {
			Element h = headings.get(i);
			int level = h.getName().charAt(1) - '0';
			while (levels.size() > 1 && level < levels.peek()) {
				// The item holding a closed list is the last item of the list around it
				lastItem = lists.pop().getParentElement();
				levels.pop();
			}
			if (lastItem != null && level > levels.peek()) {
				Element list = new Element("ul");
				lastItem.addContent(list);
				lists.push(list);
				levels.push(level);
			}
			String id = h.getAttributeValue("id");
			if (id == null) {
				id = "toc" + (i + 1);
				h.setAttribute("id", id);
			}
			Element link = new Element("a").setAttribute("href", "#" + id).setText(h.getValue());
			lastItem = new Element("li").addContent(link);
			lists.peek().addContent(lastItem);
		}

		HtmlElement toc = new HtmlElement("div").setClass("toc");
		toc.addElem(root);
		return toc;
	}
}
