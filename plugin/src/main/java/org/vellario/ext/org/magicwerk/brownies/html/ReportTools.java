package org.vellario.ext.org.magicwerk.brownies.html;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;

/**
 * Helper methods for showing reports.
 */
public class ReportTools {

	/**
	 * Opens HTML file in the user's desktop browser.
	 * Fails if there is no desktop (e.g. java.awt.headless is set).
	 *
	 * @param file	HTML file to show
	 */
	public static void showHtmlFile(String file) {
		try {
			Desktop.getDesktop().browse(new File(file).toURI());
		} catch (IOException e) {
			throw new WrapperException(e);
		}
	}
}
