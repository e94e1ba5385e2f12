/*
 * Drives the modal ArgDialog by scripting a user. edit queues a runnable with asyncExec before it
 * opens the dialog; when the dialog's event loop dispatches that runnable, it collects the Text
 * widgets of the topmost shell in tree order, applies the scripted edits and closes the dialog
 * with a button. Errors raised inside the script close the dialog and are rethrown as a failed
 * assertion after it returns. okEnabled gathers observations across three runs, so its indices
 * continue from one run to the next.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.display;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.select;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.vellario.ext.org.magicwerk.brownies.core.values.ObjectRecord;
import org.vellario.ext.org.magicwerk.brownies.swt.SwtTests;

/**
 * S4: BeanDialog, opened by ArgDialog, edits a bean and writes it back on OK.
 */
public class BeanDialogTest {

	/**
	 * Bean edited through an ObjectRecord; its two properties become the two text fields.
	 */
	public static class Options {
		String name = "x";
		int count = 1;

		// @formatter:off
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }
		// @formatter:on
	}

	/**
	 * Indices 0 to 2 come from the first run, 3 from the revert run and 4 from the read-only run.
	 */
	List<Boolean> okEnabled = new ArrayList<>();

	@AfterEach
	void tearDown() {
		SwtTests.disposeShells();
	}

	@Test
	public void testEdit() {
		Options options = new Options();
		// Fields are ordered by name: count, name
		boolean ok = edit(options, false, (texts) -> {
			okEnabled.add(button("OK").isEnabled());
			// Index 1 is the name field and index 0 the count field; setting the name keeps OK
			// enabled.
			texts.get(1).setText("y");
			okEnabled.add(button("OK").isEnabled());
			texts.get(0).setText("z");
			// "z" is no valid int for count, so OK is disabled here, giving the third recorded
			// value false.
			okEnabled.add(button("OK").isEnabled());
			// The count is made valid again before OK, so the bean receives 5.
			texts.get(0).setText("5");
			select(button("OK"));
		});
		assertTrue(ok);
		// OK accepts the valid initial values too
		assertEquals(List.of(true, true, false), okEnabled);
		assertEquals("y", options.name);
		assertEquals(5, options.count);

		// Revert, then cancel: nothing is written
		ok = edit(options, false, (texts) -> {
			texts.get(1).setText("w");
			// Reverting restores the value the dialog opened with, which is "y" from the first
			// run; the check is stored at index 3.
			select(revertButton());
			okEnabled.add(texts.get(1).getText().equals("y"));
			texts.get(1).setText("v");
			select(button("Cancel"));
		});
		assertFalse(ok);
		assertTrue(okEnabled.get(3));
		// Cancel discards the "v" typed into the field, so the bean keeps "y".
		assertEquals("y", options.name);

		// Read-only: texts cannot be edited
		ok = edit(options, true, (texts) -> {
			// A read-only dialog shows non-editable texts; false is recorded at index 4.
			okEnabled.add(texts.get(1).getEditable());
			select(button("OK"));
		});
		assertTrue(ok);
		assertFalse(okEnabled.get(4));
	}

	boolean edit(Options options, boolean readOnly, Consumer<List<Text>> user) {
		List<Throwable> errors = new ArrayList<>();
		// This must be queued before ArgDialog is called, as the call returns only after the
		// dialog closes; the runnable runs inside the dialog's own event loop.
		display().asyncExec(() -> {
			try {
				List<Text> texts = new ArrayList<>();
				find(dialogShell(), Text.class, texts);
				user.accept(texts);
			} catch (Throwable t) {
				// Close the dialog, so the test fails instead of hanging
				errors.add(t);
				dialogShell().close();
			}
		});
		ObjectRecord record = new ObjectRecord(options);
		boolean ok = readOnly ? ArgDialog.show(record) : ArgDialog.edit(record);
		// The message is built only on failure, from the first error the script caught.
		assertTrue(errors.isEmpty(), () -> errors.get(0).toString());
		return ok;
	}

	static Shell dialogShell() {
		Shell[] shells = display().getShells();
		// The dialog is taken to be the last shell the display returns.
		return shells[shells.length - 1];
	}

	static Button button(String text) {
		List<Button> buttons = new ArrayList<>();
		find(dialogShell(), Button.class, buttons);
		// get() throws NoSuchElementException if no button in the dialog has this text.
		return buttons.stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	static Button revertButton() {
		// The revert button is the button whose text is empty.
		return button("");
	}

	/**
	 * Searches depth first, adding each match before descending into it, so the list follows
	 * widget tree order.
	 */
	static <T extends Control> void find(Composite parent, Class<T> cls, List<T> found) {
		for (Control c : parent.getChildren()) {
			if (cls.isInstance(c)) {
				found.add(cls.cast(c));
			}
			if (c instanceof Composite) {
				find((Composite) c, cls, found);
			}
		}
	}
}
