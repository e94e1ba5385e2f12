package org.vellario.examples;

import java.util.List;

import net.miginfocom.swt.MigLayout;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.vellario.ext.org.magicwerk.brownies.core.types.Property;
import org.vellario.ext.org.magicwerk.brownies.core.values.ObjectRecord;
import org.vellario.ext.org.magicwerk.brownies.swt.app.App;
import org.vellario.ext.org.magicwerk.brownies.swt.app.AppAction;
import org.vellario.ext.org.magicwerk.brownies.swt.app.AppWindow;
import org.vellario.ext.org.magicwerk.brownies.swt.command.BlockingCommand;
import org.vellario.ext.org.magicwerk.brownies.swt.command.ICommand;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIForm;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIMethod;
import org.vellario.ext.org.magicwerk.brownies.swt.form.swt.SwtForm;
import org.vellario.ext.org.magicwerk.brownies.swt.widgets.LineBufferCanvas;
import org.vellario.ext.org.magicwerk.brownies.swt.widgets.LogBuffer;

/**
 * Example of the SWT library: an App with one AppWindow holding a SwtForm over a small bean and a
 * LineBufferCanvas fed by a LogBuffer. The menu action File/Save (Ctrl+S) runs a command through the App's
 * Controller: it writes the form into the bean and logs the bean.
 */
public class SwtExample {

	/** The bean the form edits. */
	public static class Person {
		private String name = "Ada Lovelace";
		private int age = 36;
		private boolean member = true;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getAge() {
			return age;
		}

		public void setAge(int age) {
			this.age = age;
		}

		public boolean isMember() {
			return member;
		}

		public void setMember(boolean member) {
			this.member = member;
		}

		@Override
		public String toString() {
			return "Person[name=" + name + ", age=" + age + ", member=" + member + "]";
		}
	}

	/** Menu action: AppAction runs the window's @UIMethod named like its id and executes the returned command. */
	static class SaveAction extends AppAction {
		SaveAction() {
			super("save");
			setText("&Save\tCtrl+S");
			setAccelerator(SWT.MOD1 | 'S');
		}
	}

	public static class ExampleWindow extends AppWindow {
		final Person person = new Person();
		final List<Property<?>> properties = new ObjectRecord(person).getRecordType().getProperties();
		final LogBuffer log = new LogBuffer(1000);
		SwtForm form;

		public ExampleWindow() {
			addMenuBar();
		}

		@Override
		protected MenuManager createMenuManager() {
			MenuManager file = new MenuManager("&File");
			file.add(new SaveAction());
			MenuManager menu = new MenuManager();
			menu.add(file);
			return menu;
		}

		@Override
		protected Control createContents(Composite parent) {
			Composite contents = new Composite(parent, SWT.NONE);
			contents.setLayout(new MigLayout("fill", "[grow]", "[][grow]"));

			Composite fields = new Composite(contents, SWT.NONE);
			fields.setLayoutData("growx, wrap");
			form = new SwtForm(fields);
			form.addFields(UIForm.getFields(properties, person));
			form.renderControls();

			LineBufferCanvas canvas = new LineBufferCanvas(contents);
			canvas.setLayoutData("grow");
			canvas.setLineBuffer(log);
			// The buffer takes lines from any thread; the canvas shows them on the UI thread
			log.addObserver((o, arg) -> canvas.getDisplay().asyncExec(() -> {
				if (!canvas.isDisposed()) {
					log.update();
					canvas.layout();
				}
			}));
			log.addLine("Loaded " + person);
			return contents;
		}

		@Override
		protected Point getInitialSize() {
			return new Point(600, 400);
		}

		/** Called by SaveAction: the command writes the form into the bean. */
		@UIMethod
		public ICommand save() {
			return new BlockingCommand() {
				@Override
				public String getCommandTitle() {
					return "Save";
				}

				@Override
				public void execute() {
					UIForm.writeFields(form.getFields(), properties, person);
					log.addLine("Saved " + person);
				}
			};
		}
	}

	public static void main(String[] args) {
		App app = new App();
		app.setTitle("VellaRio SWT example");
		ExampleWindow window = new ExampleWindow();
		window.setBlockOnOpen(true);
		window.open();
		app.getDisplay().dispose();
	}
}
