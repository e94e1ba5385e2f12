package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.CDATA;
import org.vellario.ext.org.jdom2.Element;

/**
 * Style sheet placed in the document head.
 */
public class StyleResource extends HtmlResource {

	/** Default style */
	public static final StyleResource INSTANCE = new StyleResource(
			"body { font-family: sans-serif; font-size: 10pt; }\n"
			+ "h1, h2, h3, h4, h5, h6 { color: #204070; }\n"
			+ "table { border-collapse: collapse; margin: 4px 0; }\n"
			+ "th, td { border: 1px solid #808080; padding: 2px 6px; text-align: left; vertical-align: top; }\n"
			+ "th { background-color: #e0e8f0; }\n");

	String css;

	public StyleResource(String css) {
		this.css = css;
	}

	@Override
	public Element createElement() {
		// CDATA keeps characters like ">" unescaped, HtmlTools comments its markers out
		return new Element("style").addContent(new CDATA(css));
	}
}
