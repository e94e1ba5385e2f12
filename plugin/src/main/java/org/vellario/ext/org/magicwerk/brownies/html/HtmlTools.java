package org.vellario.ext.org.magicwerk.brownies.html;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.vellario.ext.org.jdom2.Element;
import org.vellario.ext.org.jdom2.output.Format;
import org.vellario.ext.org.jdom2.output.XMLOutputter;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;

/**
 * Helper methods for creating HTML.
 */
public class HtmlTools {

	/**
	 * Output format for HTML: empty elements are written with end tag (HTML knows no "&lt;div/&gt;"),
	 * characters outside ASCII as character references (so no charset needs to be declared).
	 */
	static final Format HTML_FORMAT = Format.getRawFormat().setEncoding("US-ASCII").setExpandEmptyElements(true);

	/**
	 * Writes HTML document to file.
	 *
	 * @param doc	HTML document
	 * @param file	file to write
	 */
	public static void createHtmlFile(HtmlDocument doc, String file) {
		String html = "<!DOCTYPE html>\n" + createHtmlContent(doc.getElement()) + "\n";
		html = commentCdata(html);
		try {
			Files.writeString(Paths.get(file), html);
		} catch (IOException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Returns element with its content as HTML text.
	 *
	 * @param elem	element
	 * @return		HTML text
	 */
	public static String createHtmlContent(Element elem) {
		return new XMLOutputter(HTML_FORMAT).outputString(elem);
	}

	/**
	 * Puts the markers of CDATA sections into comments.
	 * A HTML parser reads the content of script and style elements as is, so the markers would be
	 * taken as code: as comments they are ignored in both JavaScript and CSS.
	 *
	 * @param html	HTML text
	 * @return		HTML text with commented CDATA markers
	 */
	public static String commentCdata(String html) {
		return html.replace("<![CDATA[", "/*<![CDATA[*/").replace("]]>", "/*]]>*/");
	}
}
