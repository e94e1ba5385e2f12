/*
 * Binds the generic form model to SWT: it registers which widget classes render file, directory,
 * color and time values, creates a widget for each form control, lays the widgets out in a
 * MigLayout grid and disposes them again. The composite given to a constructor or to setPanel is
 * wrapped in an SwtPanel for the base form and also kept here, and it gets a default MigLayout
 * when it has none. The change observer is a timer task that hands changeUpdate to the UI thread
 * and cancels itself once the composite is disposed.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimerTask;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTools;
import org.vellario.ext.org.magicwerk.brownies.core.types.FileTypes;
import org.vellario.ext.org.magicwerk.brownies.core.types.TimeType;
import org.vellario.ext.org.magicwerk.brownies.core.types.Type;
import org.vellario.ext.org.magicwerk.brownies.core.validator.MultiEnumHelper;
import org.vellario.ext.org.magicwerk.brownies.html.CssColor;
import org.vellario.ext.org.magicwerk.brownies.swt.app.App;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIAction;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIControl;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIField;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIForm;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UILabel;
import org.vellario.ext.org.magicwerk.brownies.swt.form.WidgetControl;
import org.vellario.ext.org.magicwerk.brownies.swt.form.WidgetField;

public class SwtForm extends UIForm {
	static {
		// Runs once when the class loads; getWidgetControl builds a field whose type is registered
		// here from the registered class before it considers any enum, boolean or text fallback.
		registerField(FileTypes.ReadFileType.class, SwtFileText.class);
		registerField(FileTypes.ReadDirType.class, SwtDirText.class);
		registerField(FileTypes.ReadFileDirType.class, SwtFileText.class);

		registerFieldForClass(CssColor.class, ColorField.class);

		registerField(TimeType.class, DateField.class);
		registerFieldForClass(ZonedDateTime.class, DateField.class);
	}

	Composite composite;

	class ChangeObserver extends TimerTask {
		@Override
		public void run() {
			// Cancelling the task keeps its timer from running it again, so polling stops for good
			// once the form's composite is gone.
			if (composite.isDisposed()) {
				// Stop the task once the composite has been disposed
				cancel();
				return;
			}

			Display display = App.getInstance().getDisplay();
			// SWT widgets may only be touched on the UI thread, so the update is queued there; the
			// composite can be disposed between queuing and running, which is why it is checked
			// again.
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if (!composite.isDisposed()) {
						changeUpdate();
					}
				}
			});
		}
	}

	@Override
	public TimerTask getChangeObserver() {
		// Returns a new task on each call because a TimerTask instance cannot be scheduled a
		// second time.
		return new ChangeObserver();
	}

	//----------------------------------------------------------------------
	// Form
	//----------------------------------------------------------------------
	/**
	 * Default constructor.
	 */
	public SwtForm() {
		// No panel exists yet, so setPanel must be called before renderControls, which reads the
		// panel's composite.
		this(null, null);
	}

	/**
	 * Constructor which sets a Composite in which controls will be created.
	 * When the Composite is disposed, enableTimer(false) is called so that change listening for the form is stopped.
	 * 
	 * @param composite
	 *            Composite in which controls will be created
	 */
	public SwtForm(Composite composite) {
		this(null, composite);
		// Only this constructor stops the timer on disposal; the two-argument constructor relies
		// on ChangeObserver cancelling itself.
		composite.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				enableTimer(false);
			}
		});
	}

	/**
	 * Constructor which sets the parent form and contents Composite.
	 * 
	 * @param parent
	 *            Parent form
	 * @param composite
	 *            Composite to place fields in which can be null
	 */
	public SwtForm(SwtForm parent, Composite composite) {
		// The panel has to be built inline because nothing can run before the super call;
		// initPanel then records the composite and sets its default layout.
		super(parent, composite != null ? new SwtPanel(composite) : null);
		if (composite != null) {
			initPanel(composite);
		}
	}

	public Composite getComposite() {
		return composite;
	}

	/**
	 * Set container for form fields.
	 * 
	 * @param composite
	 *            Composite to place fields in
	 */
	public void setPanel(Composite composite) {
		setPanel(new SwtPanel(composite));
		initPanel(composite);
	}

	void initPanel(Composite composite) {
		this.composite = composite;
		initLayout();
	}

	protected void initLayout() {
		// A layout the caller already set is kept; only a composite without one gets a default
		// MigLayout.
		if (composite.getLayout() == null) {
			MigLayout layout = new MigLayout();
			composite.setLayout(layout);
		}
	}

	@Override
	public SwtPanel getPanel() {
		return (SwtPanel) super.getPanel();
	}

	//----------------------------------------------------------------------
	// makeUI / disposeControls
	//----------------------------------------------------------------------
	@Override
	public void renderControls() {
		Composite composite = getPanel().getComposite();
		List<UIControl> controls = getControls();

		// num is the child count before each control renders, so newNum - num is how many widgets
		// that control just added.
		int num = 0;
		for (UIControl control : controls) {
			renderControl(control);

			Control[] children = composite.getChildren();
			int newNum = children.length;
			// Example: with 4 children before and 7 after a field that added three widgets, and
			// hasValidLabel true, child 5 gets growx and child 6 gets wrap; a control that added
			// one widget, or any control when hasValidLabel is false, gets "growx, wrap" on its
			// last widget.
			if (newNum - num > 1 && hasValidLabel()) {   // add growx in column 1
				// Add [growx] / [wrap] at matching positions
				children[children.length - 2].setLayoutData("growx");
				children[children.length - 1].setLayoutData("wrap");
			} else {   // add growx before wrap
				// Add [growx, wrap] after last column
				children[children.length - 1].setLayoutData("growx, wrap");
			}
			num = newNum;
		}
	}

	@Override
	public void disposeControls() {
		// Only SwtAction and SwtField widgets are handled; any other widget type raises
		// AssertionError.
		for (UIControl control : getControls()) {
			WidgetControl wc = control.getWidget();
			if (wc instanceof SwtAction) {
				SwtAction sa = (SwtAction) wc;
				for (Control c : sa.getSwtControls()) {
					dispose(c);
				}
			} else if (wc instanceof SwtField) {
				SwtField sf = (SwtField) wc;
				dispose(sf.getNameLabel());
				dispose(sf.getValidLabel());
				for (Control c : sf.getSwtControls()) {
					dispose(c);
				}
			} else {
				throw new AssertionError();
			}
		}
	}

	/**
	 * Skips null, which the name or validity label getters may return.
	 */
	void dispose(Control c) {
		if (c != null) {
			c.dispose();
		}
	}

	@Override
	public WidgetControl getWidgetControl(UIControl control) {
		// Labels, actions and fields are told apart in that order; any other control kind raises
		// AssertionError.
		if (control instanceof UILabel) {
			return new SwtLabel();
		} else if (control instanceof UIAction) {
			return new SwtButtonAction();
		} else if (control instanceof UIField) {
			UIField<?> field = (UIField<?>) control;

			Type<?> type = field.getTypeInfo();
			WidgetField swtField = null;
			@SuppressWarnings("unchecked")
			Class<? extends WidgetField> swtFieldClass = getFieldClass(type);
			// A registered class wins and is instantiated reflectively through
			// ReflectTools.create.
			if (swtFieldClass != null) {
				swtField = ReflectTools.create(swtFieldClass);
			} else {
				// Fallback order matters: enums become radio groups, multi-enum classes check
				// boxes, any field with enum texts a combo even for non-enum types, Boolean a
				// single check box, and everything else a plain text field.
				Class<?> clazz = type.getObjectType();
				if (clazz.isEnum()) {
					swtField = new EnumRadioField();
				} else if (MultiEnumHelper.isMultiEnumClass(clazz)) {
					swtField = new MultiEnumCheckField();
				} else if (field.getEnumTexts() != null) {
					swtField = new EnumComboField();
				} else if (clazz == Boolean.class) {
					swtField = new SwtCheckField();
				} else {
					swtField = new SwtTextField();
				}
			}

			return swtField;
		} else {
			throw new AssertionError();
		}
	}
}
