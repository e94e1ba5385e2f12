/*
 * Exercises an App together with an AppWindow. TestApp supplies the Greet UI method, and
 * MainWindow puts one Greet action into both its menu and its tool bar. The test loads the
 * messages while ThreadTools.getMainClass is mocked to return this class, then opens the window
 * and fires the action through both widgets. It then checks that closing asks mayClose, and that
 * the bounds saved under the window id are given to a second window with the same id.
 */
package org.vellario.ext.org.magicwerk.brownies.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mockStatic;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.dispatch;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.select;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.vellario.ext.org.magicwerk.brownies.core.ThreadTools;
import org.vellario.ext.org.magicwerk.brownies.swt.app.App;
import org.vellario.ext.org.magicwerk.brownies.swt.app.AppAction;
import org.vellario.ext.org.magicwerk.brownies.swt.app.AppMessages;
import org.vellario.ext.org.magicwerk.brownies.swt.app.AppWindow;
import org.vellario.ext.org.magicwerk.brownies.swt.command.ICommand;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIMethod;

/**
 * S1: an App with an AppWindow whose menu and tool bar hold AppActions. The application's messages come from
 * resources/resources.properties in the package of the main class, which is this test class here.
 */
public class AppTest {

	public static class TestApp extends App {
		/**
		 * Counts calls of Greet; it is 2 once both the menu item and the tool item have fired.
		 */
		int greeted;

		@UIMethod
		public ICommand Greet() {
			// The counter is the only effect the test checks; no command is returned.
			greeted++;
			return null;
		}
	}

	/** Dispatched to TestApp.Greet, as its id is its class name */
	static class Greet extends AppAction {
		Greet() {
			// These are message keys, not texts; the test expects them to resolve to "Greet" and
			// the tool tip "Say hello".
			setResText("action.greet");
			setResToolTipText("action.greet.tip");
		}
	}

	static class MainWindow extends AppWindow {
		/**
		 * Read by mayClose; the test sets it to false to veto a close and to true to allow one.
		 */
		boolean allowClose = true;
		/**
		 * One instance is added to both the menu and the tool bar, so both widgets run the same
		 * action.
		 */
		Greet greet = new Greet();

		MainWindow() {
			// App keeps the closed window's bounds under this id, and a later window with the same
			// id gets them back.
			setId("main");
			addMenuBar();
			addToolBar(SWT.FLAT);
			// Without this, the JFace open() would run its own event loop until the window closes;
			// the test pumps events itself with dispatch.
			setBlockOnOpen(false);
		}

		@Override
		protected MenuManager createMenuManager() {
			MenuManager bar = new MenuManager();
			MenuManager file = new MenuManager("File");
			file.add(greet);
			bar.add(file);
			return bar;
		}

		@Override
		protected ToolBarManager createToolBarManager(int style) {
			ToolBarManager tb = new ToolBarManager(style);
			tb.add(greet);
			return tb;
		}

		@Override
		public boolean mayClose() {
			return allowClose;
		}
	}

	@AfterEach
	void tearDown() {
		SwtTests.disposeShells();
	}

	@Test
	public void testAppWindow() {
		TestApp app = new TestApp();
		// The static mock is active only while the bundle loads; closing it restores the real
		// ThreadTools.
		try (MockedStatic<ThreadTools> tt = mockStatic(ThreadTools.class)) {
			tt.when(ThreadTools::getMainClass).thenReturn(AppTest.class);
			AppMessages.loadResourceBundle();
		}
		assertEquals("Test App", app.getTitle());
		assertEquals("Progress", app.getMessage("dlg.progress.title"));

		MainWindow win = new MainWindow();
		win.open();
		// Processes the events queued by opening, so the shell is realized before it is inspected.
		dispatch();
		Shell shell = win.getShell();
		assertEquals("Test App", shell.getText());

		// Texts from the resources, action run through menu and tool bar dispatched to the App method
		Menu file = shell.getMenuBar().getItem(0).getMenu();
		assertEquals("Greet", file.getItem(0).getText());
		// Sends a Selection event the way a click would, which runs the action and so reaches
		// TestApp.Greet.
		select(file.getItem(0));
		ToolBar toolBar = win.getToolBarManager().getControl();
		assertEquals("Say hello", toolBar.getItem(0).getToolTipText());
		select(toolBar.getItem(0));
		// One call came from the menu item and one from the tool item.
		assertEquals(2, app.greeted);

		// Closing is routed through App, which asks the window and keeps its bounds
		shell.setBounds(40, 50, 420, 310);
		// The bounds are read back from the shell, so the later comparisons use the values the
		// shell actually reports.
		Rectangle bounds = shell.getBounds();
		win.allowClose = false;
		shell.close();
		dispatch();
		// mayClose returned false, so the close request is ignored and the shell stays alive.
		assertFalse(shell.isDisposed());
		win.allowClose = true;
		shell.close();
		dispatch();
		assertTrue(shell.isDisposed());
		// The window is gone, but the bounds it had are now stored in the App under "main".
		assertEquals(bounds, app.getWindowBounds("main"));

		MainWindow win2 = new MainWindow();
		win2.open();
		dispatch();
		assertEquals(bounds, win2.getShell().getBounds());
		// Activation is delivered as an event, so dispatch must run before App sees the new shell
		// as its active one.
		win2.getShell().forceActive();
		dispatch();
		assertSame(win2.getShell(), app.getShell());
	}
}
