package org.vellario.ext.org.magicwerk.brownies.html;

/**
 * HTML heading (h1 to h6).
 */
public class HtmlHeading extends HtmlElement {

	/**
	 * Constructor.
	 *
	 * @param level	heading level (1 to 6)
	 * @param text	heading text
	 */
	public HtmlHeading(int level, String text) {
		super("h" + level);
		addText(text);
	}
}
