package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIAction;

/**
 * Represents a hyperlink action.
 * 
 */
public class SwtLinkAction extends SwtAction {
	/**
	 * Sentinel values: a FontData attribute equal to one of these keeps the base font's value in
	 * createFont. A height of 0 therefore cannot be requested.
	 */
	public static String NAME_UNKNOWN = "";
	public static int HEIGHT_UNKOWN = 0;
	public static int STYLE_UNKOWN = 0xFFFF;

	private Link link;

	private FontData fontData;
	private Font font;

	private SelectionListener selectionListener;

	public SwtLinkAction(UIAction action) {
		setAction(action);
	}

	public void setFontData(FontData fontData) {
		// Stored as a copy holding only name, height and style, so later changes to the caller's
		// FontData are not seen.
		this.fontData = copy(fontData);
	}

	public static FontData copy(FontData fontData) {
		FontData newFontData = new FontData();
		newFontData.setName(fontData.getName());
		newFontData.setHeight(fontData.getHeight());
		newFontData.setStyle(fontData.getStyle());
		return newFontData;
	}

	/**
	 * Create a font based on an existing font where specified font data is applied.<br>
	 * For the name, the value SwtLinkAction.NAME_UNKNOWN means that the name shall be retained from base font.<br>
	 * For the height, the value SwtLinkAction.HEIGHT_UNKOWN means that the height shall be retained from base font.<br>
	 * For the style, the value SwtLinkAction.STYLE_UNKOWN means that the style shall be retained from base font.
	 * 
	 * @param font
	 *            Base font to build on
	 * @param fontData
	 *            Additional font data component to build on
	 * @return New font
	 */
	public static Font createFont(Font font, FontData fontData) {
		// Only the first FontData of the base font is used.
		FontData newFontData = font.getFontData()[0];
		if (!fontData.getName().equals(NAME_UNKNOWN)) {
			newFontData.setName(fontData.getName());
		}
		if (fontData.getHeight() != HEIGHT_UNKOWN) {
			newFontData.setHeight(fontData.getHeight());
		}
		if (fontData.getStyle() != STYLE_UNKOWN) {
			newFontData.setStyle(fontData.getStyle());
		}
		// The caller owns the returned Font and must dispose it.
		return new Font(font.getDevice(), newFontData.getName(), newFontData.getHeight(), newFontData.getStyle());
	}

	@Override
	public void createContents(Composite parent) {
		link = new Link(parent, SWT.NONE);

		String text = getLinkText(getAction().getLabel());
		link.setText(text);

		selectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getAction().execute();
			}
		};
		link.addSelectionListener(selectionListener);

		if (fontData != null) {
			font = createFont(link.getFont(), fontData);
			link.setFont(font);
			// The font created here lives exactly as long as the link.
			link.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					font.dispose();
				}
			});
		}
	}

	/**
	 * Get link markup which displays the given text and uses it as link target.
	 * 
	 * @param text
	 *            Text which is displayed in link.
	 * @return Link markup
	 */
	public String getLinkText(String text) {
		// The label is both target and displayed text, e.g. "Run" gives <a href="Run">Run</a>.
		return "<a href=\"" + text + "\">" + text + "</a>";
	}

}
