package org.vellario.ext.org.magicwerk.brownies.swt.widgets;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.vellario.ext.org.magicwerk.brownies.core.function.IConverter;

/**
 * Text holding a date which offers a calendar: a double click on the text opens it below the text, and the date
 * chosen there (by double click or Enter) is written into the text. The time of day of the text is kept.
 */
public class TextWithCalendar {

	private final Text text;
	private final IConverter<ZonedDateTime> converter;
	private boolean enabled = true;

	public TextWithCalendar(Text text, IConverter<ZonedDateTime> converter) {
		this.text = text;
		this.converter = converter;
		text.addListener(SWT.MouseDoubleClick, e -> {
			if (enabled) {
				openCalendar();
			}
		});
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	void openCalendar() {
		ZonedDateTime date;
		try {
			date = converter.parse(text.getText());
		} catch (IllegalArgumentException e) {
			date = null;
		}
		ZonedDateTime init = (date != null) ? date : ZonedDateTime.now(ZoneId.systemDefault()).withNano(0);

		Shell popup = new Shell(text.getShell(), SWT.ON_TOP | SWT.TOOL);
		popup.setLayout(new FillLayout());
		DateTime calendar = new DateTime(popup, SWT.CALENDAR);
		calendar.setDate(init.getYear(), init.getMonthValue() - 1, init.getDayOfMonth());
		calendar.addListener(SWT.DefaultSelection, e -> {
			ZonedDateTime chosen = init.withYear(calendar.getYear()).withMonth(calendar.getMonth() + 1)
					.withDayOfMonth(calendar.getDay());
			text.setText(converter.format(chosen));
			popup.dispose();
		});
		calendar.addListener(SWT.FocusOut, e -> popup.dispose());
		popup.pack();
		Point pt = text.toDisplay(0, text.getSize().y);
		popup.setLocation(pt);
		popup.open();
	}
}
