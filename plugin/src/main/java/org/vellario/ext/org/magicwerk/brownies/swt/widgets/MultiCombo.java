package org.vellario.ext.org.magicwerk.brownies.swt.widgets;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.vellario.ext.org.magicwerk.brownies.core.validator.MultiEnumHelper;

/**
 * Text holding several items separated by commas which offers the items: a double click on the text opens a list
 * below it where items are checked, and each change writes the checked items into the text.
 */
public class MultiCombo {

	private final Text text;
	private final List<String> items;

	public MultiCombo(Text text, List<String> items) {
		this.text = text;
		this.items = items;
		text.addListener(SWT.MouseDoubleClick, e -> openList());
	}

	void openList() {
		List<String> checked = Arrays.asList(MultiEnumHelper.split(text.getText()));
		Shell popup = new Shell(text.getShell(), SWT.ON_TOP | SWT.TOOL);
		popup.setLayout(new FillLayout());
		Table table = new Table(popup, SWT.CHECK);
		for (String item : items) {
			TableItem ti = new TableItem(table, SWT.NONE);
			ti.setText(item);
			ti.setChecked(checked.contains(item));
		}
		table.addListener(SWT.Selection, e -> {
			if (e.detail == SWT.CHECK) {
				String[] texts = new String[items.size()];
				for (int i = 0; i < texts.length; i++) {
					texts[i] = table.getItem(i).getChecked() ? items.get(i) : null;
				}
				text.setText(MultiEnumHelper.join(texts));
			}
		});
		table.addListener(SWT.FocusOut, e -> popup.dispose());
		popup.pack();
		Point pt = text.toDisplay(0, text.getSize().y);
		popup.setLocation(pt);
		popup.open();
	}
}
