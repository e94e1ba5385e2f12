/*
 * Creates an empty table element that HtmlTableFormatter fills with rows.
 */
package org.vellario.ext.org.magicwerk.brownies.html;

/**
 * HTML table.
 */
public class HtmlTable extends HtmlElement {

	public HtmlTable() {
		super("table");
	}
}
