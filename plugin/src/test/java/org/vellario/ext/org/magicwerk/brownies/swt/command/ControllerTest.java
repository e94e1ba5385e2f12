/*
 * Runs commands through the Controller of a new App and records what they do in log. Edit is a
 * blocking command that can be undone and logs each undo callback; Show is a blocking command that
 * cannot be undone. Lengthy commands run execute on a worker thread, so those tests pump the
 * display with waitUntil or dispatch until the result reaches the GUI thread. The abortable test
 * drives the progress dialog the controller shows.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.findShell;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.select;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.waitUntil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.vellario.ext.org.magicwerk.brownies.swt.SwtTests;
import org.vellario.ext.org.magicwerk.brownies.swt.app.App;

/**
 * S2: commands executed through the Controller of the App: blocking, concurrent and abortable ones, undo and redo.
 */
public class ControllerTest {

	/**
	 * Every command appends here; the assertions compare slices of it by index.
	 */
	List<String> log = new ArrayList<>();
	/**
	 * JUnit creates a new test instance for each test method, so each test gets its own App and
	 * controller.
	 */
	Controller ctrl = new App().getController();

	/**
	 * Logs each callback, including releaseUndo, so the test can see when the controller discards
	 * an undo entry.
	 */
	class Edit extends BlockingUndoCommand {
		String name;

		Edit(String name) {
			this.name = name;
		}

		@Override
		public void execute() {
			log.add("do " + name);
		}

		@Override
		public void undo() {
			log.add("undo " + name);
		}

		@Override
		public void redo() {
			log.add("redo " + name);
		}

		@Override
		public void releaseUndo() {
			log.add("release " + name);
		}

		@Override
		public String getCommandTitle() {
			return name;
		}
	}

	/**
	 * Cannot be undone, so undo and redo pass over it without any log entry.
	 */
	class Show extends BlockingCommand {
		@Override
		public void execute() {
			log.add("show");
		}

		@Override
		public String getCommandTitle() {
			return "show";
		}
	}

	@AfterEach
	void tearDown() {
		SwtTests.disposeShells();
	}

	@Test
	public void testUndoRedo() {
		ctrl.execute(new Edit("a"));
		ctrl.execute(new Show());
		ctrl.execute(new Edit("b"));
		// Show is not recorded for undo, so the last undoable command is still b.
		assertEquals("b", ctrl.getUndoTitle());

		// Undo and redo skip the command which cannot be undone
		ctrl.undo();
		// The first undo undoes b and the second undoes a; Show is skipped.
		ctrl.undo();
		assertFalse(ctrl.canUndo());
		assertEquals("a", ctrl.getRedoTitle());
		ctrl.redo();
		ctrl.redo();
		assertFalse(ctrl.canRedo());
		assertEquals(List.of("do a", "show", "do b", "undo b", "undo a", "redo a", "redo b"), log);

		// A new command drops the redo position, a stop command releases and ends undo
		ctrl.undo();
		// Executing c after undoing b drops the redo entry for b, which is logged as "release b"
		// after "do c".
		ctrl.execute(new Edit("c"));
		assertFalse(ctrl.canRedo());
		// The undone b is released and dropped, so undo goes from c to a
		ctrl.undo();
		// b was released, so after c is undone the next undo target is a.
		assertEquals("a", ctrl.getUndoTitle());
		ctrl.redo();
		// After this stop command, undo is no longer possible; c and then a are released, newest
		// first.
		ctrl.execute(new StopUndoCommand() {
			@Override
			public void execute() {
			}

			@Override
			public CommandType getCommandType() {
				// A blocking command runs on the calling thread, so the log is complete before the
				// next assertion.
				return CommandType.BLOCKING;
			}

			@Override
			public void update() {
			}

			@Override
			public void cancel() {
			}

			@Override
			public boolean isCancelled() {
				return false;
			}

			@Override
			public ProgressInfo getProgressInfo() {
				return null;
			}

			@Override
			public String getCommandTitle() {
				return "stop";
			}
		});
		assertFalse(ctrl.canUndo());
		// The first seven entries were checked above; this slice holds the seven entries logged
		// since.
		assertEquals(List.of("undo b", "do c", "release b", "undo c", "redo c", "release c", "release a"),
				log.subList(7, log.size()));

		// A command executed from inside another one runs after it
		ctrl.execute(new Show() {
			@Override
			public void execute() {
				// The nested command is queued, so "show" is logged before "do d".
				ctrl.execute(new Edit("d"));
				super.execute();
			}
		});
		// Fourteen entries were checked above, so only the two newest entries remain.
		assertEquals(List.of("show", "do d"), log.subList(14, log.size()));

		// A command which fails does not stop later ones
		assertThrows(RuntimeException.class, () -> ctrl.execute(new Show() {
			@Override
			public void execute() {
				// The failure comes out of ctrl.execute as a RuntimeException;
				// IllegalStateException is one.
				throw new IllegalStateException();
			}
		}));
		ctrl.execute(new Edit("e"));
		// The controller still runs a command after the failed one.
		assertEquals("do e", log.get(log.size() - 1));
	}

	@Test
	public void testConcurrent() {
		// The test thread is the display's thread, since SwtTests uses Display.getDefault from it.
		Thread gui = Thread.currentThread();
		List<Thread> threads = new ArrayList<>();
		ctrl.execute(new Lengthy("lengthy") {
			@Override
			public void execute() {
				threads.add(Thread.currentThread());
			}

			@Override
			public void update() {
				threads.add(Thread.currentThread());
			}
		});
		// waitUntil pumps events, so update, which is sent to the GUI thread, gets to run.
		waitUntil(() -> threads.size() == 2);
		assertNotEquals(gui, threads.get(0));
		assertEquals(gui, threads.get(1));
		// The lengthy command is recorded for undo once its update has run.
		assertEquals("lengthy", ctrl.getUndoTitle());
	}

	@Test
	public void testConcurrentFailure() throws Exception {
		// A one-element array lets the anonymous command store its thread, since locals it
		// captures must be effectively final.
		Thread[] failing = new Thread[1];
		CountDownLatch failed = new CountDownLatch(1);
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		ctrl.execute(new Lengthy("fail") {
			@Override
			public void execute() {
				failing[0] = Thread.currentThread();
				failed.countDown();
				throw new IllegalStateException();
			}
		});
		// The worker ends before the next command starts; its result is not dispatched yet
		failed.await();
		failing[0].join();
		ctrl.execute(new Lengthy("ok") {
			@Override
			public void execute() throws Exception {
				started.countDown();
				// Holds the second worker open, so it is still running while the first failure is
				// dispatched.
				release.await();
			}
		});
		started.await();

		// The failure is reported although another worker started after it, and the failed command is not recorded
		assertThrows(RuntimeException.class, SwtTests::dispatch);
		assertFalse(ctrl.canUndo());
		// Lets the second worker finish; its result is then recorded with the title "ok".
		release.countDown();
		waitUntil(() -> "ok".equals(ctrl.getUndoTitle()));
	}

	/**
	 * Lengthy command with empty undo and redo; subclasses supply execute.
	 */
	abstract static class Lengthy extends LengthyUndoCommand {
		String name;

		Lengthy(String name) {
			this.name = name;
		}

		@Override
		public void undo() {
		}

		@Override
		public void redo() {
		}

		@Override
		public String getCommandTitle() {
			return name;
		}
	}

	@Test
	public void testAbortable() {
		Command cmd = new Command(ICommand.CommandType.ABORTABLE, ICommand.UndoType.CAN_UNDO) {
			@Override
			public void execute() throws Exception {
				// Polls every 20 ms and ends only after cancel is requested, here by the Cancel
				// button of the progress dialog.
				while (!isCancelled()) {
					Thread.sleep(20);
				}
			}

			@Override
			public ProgressInfo getProgressInfo() {
				// The test expects this message to appear in a label of the progress dialog.
				return new ProgressInfo("Working");
			}

			@Override
			public String getCommandTitle() {
				return "abortable";
			}
		};
		ctrl.execute(cmd);
		waitUntil(() -> findShell("Progress") != null);
		Shell dialog = findShell("Progress");
		// The label may receive its text after the dialog is shown, so the test waits for it.
		waitUntil(() -> "Working".equals(find(dialog, Label.class, null).getText()));

		select(find(dialog, Button.class, "Cancel"));
		waitUntil(dialog::isDisposed);
		assertTrue(cmd.isCancelled());
		// Let the controller finish: the cancelled command is not recorded
		long end = System.currentTimeMillis() + 1000;
		// The condition is time alone, so events are pumped for about a second, giving the
		// controller time to process the cancelled command.
		waitUntil(() -> System.currentTimeMillis() > end);
		assertFalse(ctrl.canUndo());
	}

	/**
	 * Returns the first match, depth first. A non-null text casts the control to Button, so text
	 * is passed only when cls is Button; null matches the first control of the class.
	 */
	static <T extends Control> T find(Composite parent, Class<T> cls, String text) {
		for (Control c : parent.getChildren()) {
			if (cls.isInstance(c) && (text == null || text.equals(((Button) c).getText()))) {
				return cls.cast(c);
			}
			if (c instanceof Composite) {
				T t = find((Composite) c, cls, text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
