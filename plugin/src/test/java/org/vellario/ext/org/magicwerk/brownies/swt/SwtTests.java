package org.vellario.ext.org.magicwerk.brownies.swt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Helpers for tests driving SWT widgets on the display of the test thread (run them under Xvfb).
 */
public class SwtTests {

	public static Display display() {
		return Display.getDefault();
	}

	/** Dispatch all pending events. */
	public static void dispatch() {
		while (display().readAndDispatch()) {
		}
	}

	/** Dispatch events until the condition holds, failing after 10 seconds. */
	public static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10_000;
		while (!cond.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "Timeout");
			if (!display().readAndDispatch()) {
				display().timerExec(20, () -> {
				});
				display().sleep();
			}
		}
	}

	/** Send a selection event to the widget, as a click does. */
	public static void select(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/** Return the open shell with the text, null if none. */
	public static Shell findShell(String text) {
		for (Shell shell : display().getShells()) {
			if (!shell.isDisposed() && text.equals(shell.getText())) {
				return shell;
			}
		}
		return null;
	}

	/** Dispose all shells left open. */
	public static void disposeShells() {
		for (Shell shell : display().getShells()) {
			shell.dispose();
		}
		dispatch();
	}
}
