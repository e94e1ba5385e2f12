/*
 * Tests building and rendering HtmlElement trees, writing an HtmlReport with a table of contents,
 * nesting of headings by HtmlToc, and id assignment by IdMap. ReportTools is mocked statically
 * while the report is shown, so no browser opens, and the written file is read back from a JUnit
 * temporary directory.
 */
package org.vellario.ext.org.magicwerk.brownies.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mockStatic;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.vellario.ext.org.magicwerk.brownies.core.values.Table;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlElement.HtmlElementContainer;
import org.vellario.ext.org.magicwerk.brownies.html.content.HtmlToc;

class HtmlTest {

	@TempDir
	Path tmp;

	@Test
	void buildsElements() {
		HtmlElement div = new HtmlElement("div").setId("d1").setClass("a", "b");
		// Class "a" is removed after being set, which leaves class="b c" in the output.
		div.addClass("c").removeClass("a");
		// newElem returns the added child, so the text and style apply to p; "<" in the text is
		// escaped to &lt;.
		div.newElem(new HtmlElement("p")).addText("x < y").setStyle("color: red");
		// A container's children are merged, the container itself is not inserted
		HtmlElementContainer c = new HtmlElementContainer();
		c.addElem(new HtmlElement("span").addText("1")).addElem(new HtmlElement("span").addText("2"));
		div.addElem(c);
		HtmlElement h1 = new HtmlElement("h1").addText("T");
		// h1 goes before the existing p, then hr is inserted directly after h1.
		div.addElemFirst(h1);
		div.addElemAfter(new HtmlElement("hr"), h1);
		assertEquals("<div id=\"d1\" class=\"b c\"><h1>T</h1><hr /><p style=\"color: red\">x &lt; y</p><span>1</span><span>2</span></div>",
				div.toString());

		HtmlDocument doc = new HtmlDocument();
		HtmlElement p = doc.getBody().newElem(new HtmlElement("p"));
		// An element added to the body reaches its document through getHtmlDocument.
		assertSame(doc.getBody().getElement(), p.getHtmlDocument().getBody().getElement());
	}

	@Test
	void writesAndShowsReport() throws IOException {
		HtmlReport report = new HtmlReport();
		report.addHeading(1, "Results");
		report.addHeading(2, "Values");
		// A null cell renders as an empty td.
		report.addTable(new Table("name", "value").addRow("a", 1).addRow("b", null));
		// The toc is rendered before the headings, linking to ids toc1 and toc2, which are
		// assigned in heading order.
		report.addToc(new HtmlToc());
		String file = tmp.resolve("report.html").toString();
		report.setHtmlFile(file);
		// The static mock is active only inside this block, so showHtml can be verified without
		// opening the file.
		try (MockedStatic<ReportTools> rt = mockStatic(ReportTools.class)) {
			report.showHtml();
			rt.verify(() -> ReportTools.showHtmlFile(file));
		}
		String html = Files.readString(Path.of(file));
		// The style text is wrapped in a commented CDATA section.
		assertTrue(html.startsWith("<!DOCTYPE html>\n<html><head><style>/*<![CDATA[*/body {"), html);
		assertTrue(html.contains("<body><div class=\"toc\"><ul><li><a href=\"#toc1\">Results</a>"
				+ "<ul><li><a href=\"#toc2\">Values</a></li></ul></li></ul></div>"
				+ "<h1 id=\"toc1\">Results</h1><h2 id=\"toc2\">Values</h2>"
				+ "<table><tr><th>name</th><th>value</th></tr><tr><td>a</td><td>1</td></tr><tr><td>b</td><td></td></tr></table>"
				+ "</body></html>"), html);

		// Without file and resources: temporary file with default style
		HtmlReport plain = new HtmlReport();
		// Without setHtmlFile, createHtml writes a temporary file that getUsedHtmlFile names; it
		// is deleted once read.
		plain.createHtml();
		Path used = Path.of(plain.getUsedHtmlFile());
		String plainHtml = Files.readString(used);
		Files.delete(used);
		// The default style has the table rules but no toc rules, as no toc was added.
		assertTrue(plainHtml.contains("border-collapse") && !plainHtml.contains(".toc"), plainHtml);

		// h2 after h3 closes the list of h3, then nests under h1
		HtmlBlock block = new HtmlBlock("div");
		for (String h : List.of("h1", "h3", "h2")) {
			block.addElem(new HtmlElement(h).addText(h));
		}
		assertEquals("<div class=\"toc\"><ul><li><a href=\"#toc1\">h1</a><ul><li><a href=\"#toc2\">h3</a></li></ul>"
				+ "<ul><li><a href=\"#toc3\">h2</a></li></ul></li></ul></div>", new HtmlToc().buildToc(block).toString());
		// Headings starting below h1 are siblings at the first level used
		HtmlBlock block2 = new HtmlBlock("div");
		for (String h : List.of("h2", "h3", "h2")) {
			block2.addElem(new HtmlElement(h).addText(h));
		}
		assertEquals("<div class=\"toc\"><ul><li><a href=\"#toc1\">h2</a><ul><li><a href=\"#toc2\">h3</a></li></ul></li>"
				+ "<li><a href=\"#toc3\">h2</a></li></ul></div>", new HtmlToc().buildToc(block2).toString());
	}

	@Test
	void mapsIds() {
		IdMap ids = new IdMap();
		String a = "a";
		String b = "b";
		// Ids are numbers counted up from "0" in order of first request, and a known key keeps its
		// id.
		assertEquals("0", ids.get(a));
		assertEquals("1", ids.get(b));
		assertEquals("0", ids.get(a));
		// addAbsent fails for a key already mapped, and getPresent fails for an unknown key.
		assertEquals("2", ids.addAbsent("c"));
		assertThrows(IllegalArgumentException.class, () -> ids.addAbsent(a));
		assertEquals("1", ids.getPresent(b));
		assertThrows(IllegalArgumentException.class, () -> ids.getPresent("x"));

		// A key dropped by the weak map (as when collected) frees no id for another key
		ids.ids.remove(a);
		// After a is removed from the map, the new key d gets an id that no remaining key holds.
		assertEquals(1, Collections.frequency(ids.ids.values(), ids.get("d")));
	}
}
