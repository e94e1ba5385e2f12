/*
 * Tests forms built from a bean's properties, on SWT and on Swing. UIForm.getFields turns the
 * ObjectRecordType properties of a Person into UIFields, an SwtForm renders a widget for each, and
 * edits made on the widgets are checked on the fields. A Handler gets calls through methods named
 * after fields and actions, marked @UIMethod, and through @UIChange methods that the form's change
 * timer calls. Each test creates an App before any form; values are finally written back to the
 * bean or reverted.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.dispatch;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.select;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.waitUntil;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vellario.ext.org.magicwerk.brownies.core.types.FileTypes;
import org.vellario.ext.org.magicwerk.brownies.core.types.Property;
import org.vellario.ext.org.magicwerk.brownies.core.types.TimeType;
import org.vellario.ext.org.magicwerk.brownies.core.types.Type;
import org.vellario.ext.org.magicwerk.brownies.core.values.ObjectRecordType;
import org.vellario.ext.org.magicwerk.brownies.html.CssColor;
import org.vellario.ext.org.magicwerk.brownies.swt.ColorTools;
import org.vellario.ext.org.magicwerk.brownies.swt.SwtTests;
import org.vellario.ext.org.magicwerk.brownies.swt.app.App;
import org.vellario.ext.org.magicwerk.brownies.swt.command.BlockingCommand;
import org.vellario.ext.org.magicwerk.brownies.swt.command.ICommand;
import org.vellario.ext.org.magicwerk.brownies.swt.form.swing.SwingForm;
import org.vellario.ext.org.magicwerk.brownies.swt.form.swt.ButtonsAction;
import org.vellario.ext.org.magicwerk.brownies.swt.form.swt.ColorField;
import org.vellario.ext.org.magicwerk.brownies.swt.form.swt.ControlGroup;
import org.vellario.ext.org.magicwerk.brownies.swt.form.swt.EnumListField;
import org.vellario.ext.org.magicwerk.brownies.swt.form.swt.MultiEnumTableField;
import org.vellario.ext.org.magicwerk.brownies.swt.form.swt.SwtButtonAction;
import org.vellario.ext.org.magicwerk.brownies.swt.form.swt.SwtCheckField;
import org.vellario.ext.org.magicwerk.brownies.swt.form.swt.SwtField;
import org.vellario.ext.org.magicwerk.brownies.swt.form.swt.SwtForm;
import org.vellario.ext.org.magicwerk.brownies.swt.form.swt.SwtResources;
import org.vellario.ext.org.magicwerk.brownies.swt.form.swt.SwtTextField;
import org.vellario.ext.org.magicwerk.brownies.swt.widgets.ColorDialogButton;

/**
 * S3: forms of a bean's properties, edited through their widgets.
 */
public class FormTest {

	public enum Size {
		S, M, L
	}

	/**
	 * Six properties of different types, shown as a text, a check box, radio buttons, a colour
	 * button and a date text.
	 */
	public static class Person {
		String name = "Bob";
		boolean active;
		Size size = Size.M;
		CssColor color = new CssColor(255, 0, 0);
		/**
		 * A fixed instant keeps the formatted text predictable.
		 */
		ZonedDateTime born = ZonedDateTime.parse("2000-01-02T03:04:05Z");
		int age = 30;

		// @formatter:off
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public boolean isActive() { return active; }
		public void setActive(boolean active) { this.active = active; }
		public Size getSize() { return size; }
		public void setSize(Size size) { this.size = size; }
		public CssColor getColor() { return color; }
		public void setColor(CssColor color) { this.color = color; }
		public ZonedDateTime getBorn() { return born; }
		public void setBorn(ZonedDateTime born) { this.born = born; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		// @formatter:on
	}

	/**
	 * Methods are found by name: name and age for the fields of those names, save for the action
	 * with id "save"; calls records what ran.
	 */
	public static class Handler {
		List<String> calls = new ArrayList<>();

		@UIMethod
		public void name(ValueEvent ev) {
			// The event's source is the field, which already holds the edited value.
			calls.add("name " + ev.getSource().getValue());
		}

		@UIMethod
		public ICommand age(ValueEvent ev) {
			// The command returned is run by the App's controller
			return new BlockingCommand() {
				@Override
				public void execute() {
					// The test expects "age 42" right after the text is set, so this blocking
					// command has run by then.
					calls.add("age " + ev.getSource().getValue());
				}

				@Override
				public String getCommandTitle() {
					return "age";
				}
			};
		}

		@UIMethod
		public ICommand save() {
			// The command returned is run by the App's controller
			return new BlockingCommand() {
				@Override
				public void execute() {
					calls.add("save");
				}

				@Override
				public String getCommandTitle() {
					return "save";
				}
			};
		}

		/**
		 * Called by the form's change timer, not by a widget event, so tests must wait for it.
		 */
		@UIChange
		public void refresh() {
			calls.add("refresh");
		}
	}

	/**
	 * JUnit injects a new temporary directory for each test.
	 */
	@TempDir
	Path dir;

	@AfterEach
	void tearDown() {
		SwtTests.disposeShells();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void testSwtForm() throws Exception {
		new App();
		Person bean = new Person();
		List<Property<?>> props = new ObjectRecordType(Person.class).getProperties();
		List<UIField<?>> fields = UIForm.getFields(props, bean);
		// Not backed by a bean property, so only the first six fields are written back later.
		UIField<String> file = new UIField<>("file", new FileTypes.ReadFileType());

		Shell shell = new Shell();
		shell.setLayout(new FillLayout());
		SwtForm form = new SwtForm(shell);
		form.addFields(fields);
		form.addControl(file);
		// Its id "save" links the action to Handler.save.
		UIAction save = new UIAction("save", "Save");
		form.addControl(save);
		Handler handler = new Handler();
		form.setHandler(handler);
		// Widgets exist only after rendering, so getWidget is read after this call.
		form.renderControls();
		SwtButtonAction saveButton = (SwtButtonAction) save.getWidget();
		shell.open();

		// active, age, born, color, name, size
		UIField<Boolean> active = (UIField<Boolean>) fields.get(0);
		UIField<Integer> age = (UIField<Integer>) fields.get(1);
		UIField<CssColor> color = (UIField<CssColor>) fields.get(3);
		UIField<String> name = (UIField<String>) fields.get(4);
		UIField<Size> size = (UIField<Size>) fields.get(5);
		assertEquals("Bob", text(name));
		// The born field shows the date in TimeType's format.
		assertEquals(new TimeType().format(bean.born), text(fields.get(2)));
		// No widget was edited yet.
		assertFalse(form.hasChanges());

		// Text: edits reach the field and the handler method named like it
		((SwtTextField) name.getWidget()).getSwtText().setText("Alice");
		assertEquals("Alice", name.getValue());
		assertTrue(handler.calls.contains("name Alice"));
		assertTrue(form.hasChanges());

		// Validation
		((SwtTextField) age.getWidget()).getSwtText().setText("abc");
		assertFalse(form.isValid());
		assertSame(age, form.getFirstErrorField());
		assertSame(SwtResources.errImage, ((SwtField) age.getWidget()).getValidLabel().getImage());
		assertEquals(ColorTools.createColor(SwtField.INVALID_COLOR).getRGB(),
				((SwtTextField) age.getWidget()).getSwtText().getBackground().getRGB());
		((SwtTextField) age.getWidget()).getSwtText().setText("42");
		// A parseable value clears the error and the field takes 42.
		assertTrue(form.isValid());
		assertEquals(42, age.getValue());
		assertTrue(handler.calls.contains("age 42"));

		// Check, enum radio buttons, colour and date
		Button check = ((SwtCheckField) active.getWidget()).getSWTButton();
		// In SWT, setSelection sends no event, so the Selection event is sent by hand to reach the
		// field.
		check.setSelection(true);
		select(check);
		assertEquals(true, active.getValue());
		List<Control> radios = ((SwtField) size.getWidget()).getSwtControls();
		// One radio button per constant in declaration order S, M, L; M, the bean's value, is
		// selected at first.
		assertEquals("L", ((Button) radios.get(2)).getText());
		assertTrue(((Button) radios.get(1)).getSelection());
		((Button) radios.get(1)).setSelection(false);
		((Button) radios.get(2)).setSelection(true);
		// Both buttons are set by hand, since programmatic selection does not clear the sibling;
		// the event then updates the field.
		select(radios.get(2));
		assertEquals(Size.L, size.getValue());
		((ColorDialogButton) ((ColorField) color.getWidget()).getSwtControl()).setRGB(new RGB(0, 0, 255));
		assertEquals(new CssColor(0, 0, 255), color.getValue());
		((SwtTextField) fields.get(2).getWidget()).getSwtText().setText("2001-02-03 04:05:06");
		assertEquals(2001, ((ZonedDateTime) fields.get(2).getValue()).getYear());

		// File: must exist
		File f = Files.createFile(dir.resolve("a.txt")).toFile();
		((SwtTextField) file.getWidget()).getSwtText().setText(f.getPath() + "x");
		assertFalse(file.isValidValue());
		((SwtTextField) file.getWidget()).getSwtText().setText(f.getPath());
		assertTrue(file.isValidValue());

		// Action and change handler methods
		select(saveButton.getButton());
		assertTrue(handler.calls.contains("save"));
		// refresh comes from the change timer, so the test waits for it.
		waitUntil(() -> handler.calls.contains("refresh"));

		// Values are written back into the bean
		UIForm.writeFields(form.getFields().subList(0, 6), props, bean);
		assertEquals("Alice", bean.name);
		assertEquals(Size.L, bean.size);
		assertEquals(42, bean.age);

		// Revert restores the initial values in fields and widgets
		form.revertChanges();
		assertFalse(form.hasChanges());
		assertEquals("Bob", text(name));
		assertEquals(Size.M, size.getValue());
		assertTrue(((Button) radios.get(1)).getSelection());
		assertFalse(((Button) radios.get(2)).getSelection());
		// The file field started without a value, so revert clears it.
		assertNull(file.getValue());
		// Disposed here and events dispatched before teardown disposes the rest.
		shell.dispose();
		dispatch();
	}

	@Test
	public void testChangeTimer() {
		new App();
		UIForm form = new SwtForm(new Shell());
		Handler handler = new Handler();
		// Observing can be enabled again, while it runs or after it was stopped
		form.setHandler(handler);
		// Setting the same handler again must not fail while the timer already runs.
		form.setHandler(handler);
		form.enableTimer(false);
		form.enableTimer(true);
		waitUntil(() -> handler.calls.contains("refresh"));
		// A handler without change methods stops it, as does dispose
		form.setHandler(new Object());
		// The package-visible timer field is null once observing has stopped.
		assertNull(form.changeTimer);
		form.setHandler(handler);
		// Dispose stops the timer started by the handler set just before.
		form.dispose();
		assertNull(form.changeTimer);
	}

	@Test
	public void testButtonsAction() {
		new App();
		Shell shell = new Shell();
		ButtonsAction action = new ButtonsAction(List.of(new UIAction("a", "A"), new UIAction("b", "B")));
		action.setDirection(ControlGroup.Direction.VERTICAL);
		// The action is created directly, without renderControls.
		new SwtForm(shell).createAction(action);
		// The buttons are laid out as set, inside the one panel created for them
		assertEquals(1, shell.getChildren().length);
		for (Button button : action.getButtons()) {
			// Each button's parent is a panel inside the single child of the shell.
			assertSame(shell.getChildren()[0], button.getParent().getParent());
		}
		// The vertical direction yields layout data beginning with "flowy".
		assertTrue(((String) action.getButtons().get(0).getLayoutData()).startsWith("flowy"));
	}

	@Test
	public void testEnumFields() {
		new App();
		SwtForm form = new SwtForm(new Shell());
		// An array of an enum is shown as a table of checkable items, a single enum as a list and
		// a Boolean as a check box.
		UIField<Size[]> sizes = new UIField<>("sizes", new Type<>(Size[].class));
		UIField<Size> size = new UIField<>("size", new Type<>(Size.class));
		UIField<Boolean> flag = new UIField<>("flag", new Type<>(Boolean.class));
		form.createField(new MultiEnumTableField().setField(sizes));
		form.createField(new EnumListField().setField(size));
		form.createField(new SwtCheckField().setField(flag));

		// Checking an item or selecting an entry reaches the field
		Table table = ((MultiEnumTableField) sizes.getWidget()).getSWTTable();
		// Item 2 is L, the only checked constant, so the field holds an array with just L.
		table.getItem(2).setChecked(true);
		select(table);
		assertArrayEquals(new Size[] { Size.L }, sizes.getValue());
		org.eclipse.swt.widgets.List list = ((EnumListField) size.getWidget()).getSWTList();
		// Index 1 is M.
		list.select(1);
		select(list);
		assertEquals(Size.M, size.getValue());

		// A field without value shows nothing selected
		flag.setValue(true);
		// flag is set to true first, so clearing it shows a change from checked to unchecked.
		size.setValue(null);
		flag.setValue(null);
		// SWT reports -1 when no entry is selected.
		assertEquals(-1, list.getSelectionIndex());
		assertFalse(((SwtCheckField) flag.getWidget()).getSWTButton().getSelection());
	}

	@Test
	public void testSwingForm() {
		new App();
		// The same UIField API is rendered into a Swing panel.
		UIField<String> city = new UIField<>("city", new Type<>(String.class));
		city.setValue("Rome");
		UIField<Integer> zip = new UIField<>("zip", new Type<>(Integer.class));
		JPanel panel = new JPanel();
		SwingForm form = new SwingForm(panel);
		form.addControl(city);
		form.addControl(zip);
		form.renderControls();

		List<JTextField> texts = new ArrayList<>();
		// Only direct children of the panel are scanned; the texts appear in the order the fields
		// were added, city then zip.
		for (Component c : panel.getComponents()) {
			if (c instanceof JTextField) {
				texts.add((JTextField) c);
			}
		}
		assertEquals("Rome", texts.get(0).getText());
		texts.get(0).setText("Paris");
		// Setting the text reaches the field at once, without an explicit event.
		assertEquals("Paris", city.getValue());
		texts.get(1).setText("x1");
		// "x1" is no int, so the zip field makes the form invalid.
		assertFalse(form.isValid());
		texts.get(1).setText("75001");
		assertEquals(75001, zip.getValue());
		// Both fields differ from their values at rendering time.
		assertTrue(form.hasChanges());
	}

	/**
	 * Only for fields shown as SwtTextField; other widgets fail the cast.
	 */
	static String text(UIField<?> field) {
		return ((SwtTextField) field.getWidget()).getSwtText().getText();
	}
}
