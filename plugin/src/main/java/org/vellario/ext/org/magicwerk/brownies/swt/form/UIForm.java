package org.vellario.ext.org.magicwerk.brownies.swt.form;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.function.StringPredicates;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTools;
import org.vellario.ext.org.magicwerk.brownies.core.types.Property;
import org.vellario.ext.org.magicwerk.brownies.core.types.Type;
import org.vellario.ext.org.magicwerk.brownies.swt.app.App;
import org.vellario.ext.org.magicwerk.brownies.swt.command.ICommand;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * UI form.
 * <p>
 * A form groups fields, processes action events and so on.
 * 
 */
public abstract class UIForm {

	/**
	 * Predefined property name, used if no specific name used.
	 */
	private static String PROPERTY = "";

	/** Additional properties */
	Map<String, Object> properties = new TreeMap<>();

	/**
	 * Get property with predefined name.
	 * 
	 * @return property
	 */
	public Object getProperty() {
		// Reads the entry stored by putProperty(Object) under the predefined key; null when
		// nothing was stored there.
		return properties.get(PROPERTY);
	}

	/**
	 * Get property.
	 * 
	 * @return property
	 */
	public Object getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * Set property with predefined name.
	 * 
	 * @param obj
	 *            property
	 */
	public void putProperty(Object obj) {
		properties.put(PROPERTY, obj);
	}

	/**
	 * Set property.
	 * 
	 * @param name
	 *            name
	 * @param obj
	 *            property
	 */
	public void putProperty(String name, Object obj) {
		// Rejects names that fail the non-empty predicate before anything is stored, so named
		// entries never share the predefined key.
		CheckTools.Check.of(StringPredicates.isNonEmpty()).check(name);
		properties.put(name, obj);
	}

	/**
	 * Find form with specified property value (recursively).
	 * 
	 * @param value
	 *            value to search for
	 * @return form
	 */
	public UIForm findByProperty(Object value) {
		// value must not be null, because equals is called on it. The search is depth-first and
		// pre-order: this form is tested before its children, and the first match in child order
		// wins.
		if (value.equals(getProperty())) {
			return this;
		}
		for (UIForm form : children) {
			UIForm form2 = form.findByProperty(value);
			if (form2 != null) {
				return form2;
			}
		}
		return null;
	}

	/**
	 * Find form with specified property value (recursively).
	 * 
	 * @param name
	 *            name
	 * @param value
	 *            value to search for
	 * @return form
	 */
	public UIForm findByProperty(String name, Object value) {
		// Same rules as findByProperty(Object): value must be non-null, and this form is tested
		// before its children, in child order.
		if (value.equals(getProperty(name))) {
			return this;
		}
		for (UIForm form : children) {
			UIForm form2 = form.findByProperty(name, value);
			if (form2 != null) {
				return form2;
			}
		}
		return null;
	}

	// -------------------------------------------------------------------------
	// Handler methods
	// -------------------------------------------------------------------------

	/**
	 * List of methods annotated with {@link UIChange}.
	 */
	List<Executable> changeMethods;

	/**
	 * Timer to check form for the need to be updated.
	 */
	Timer changeTimer;

	/**
	 * Timer task used by changeTimer.
	 */
	TimerTask changeObserver;

	/**
	 * Get TimerTask used to check changes.
	 * 
	 * @return timer task
	 */
	public abstract TimerTask getChangeObserver();

	/**
	 * Enable/disable observing UI form for changes.
	 * 
	 * @param enable
	 *            disable if false
	 */
	public void enableTimer(boolean enable) {
		// A TimerTask can be scheduled only once, so each new timer gets a new observer task. The
		// timer is kept until it is disabled; enabling it again while it runs does nothing.
		if (enable) {
			if (changeTimer == null) {
				changeObserver = getChangeObserver();
				// Daemon timer, so an observing form does not keep the JVM alive.
				changeTimer = new Timer(true);
				// First run after 100 ms, then every 100 ms. Runs on the timer thread, not on the UI
				// thread.
				changeTimer.schedule(changeObserver, 100, 100);
			}
		} else if (changeTimer != null) {
			// A cancelled Timer cannot schedule again, so the field is cleared and a later enable
			// builds a new one.
			changeTimer.cancel();
			changeTimer = null;
		}
	}

	/**
	 * Called by change observer task to inform form about changes.
	 * Default implementation invokes methods annotated with {@link UIChange}.
	 */
	public void changeUpdate() {
		LOG.debug("changeUpdate");
		// Requires changeMethods to be non-null. setHandler leaves it null when the handler has no
		// UIChange method, and stops the timer then.
		for (Executable method : changeMethods) {
			changeUpdate(method);
		}
	}

	/**
	 * Call specified method annotated with {@link UIChange}.
	 * 
	 * @param method
	 *            method
	 */
	void changeUpdate(Executable method) {
		// Methods are invoked on the handler object, not on this form.
		ReflectTools.invokeMethod(method, handler);
	}

	// -------------------------------------------------------------------------
	// Members
	// -------------------------------------------------------------------------

	private static Logger LOG = LoggerFactory.getLogger(UIForm.class);

	/** Field types registrations */
	private static Map<Class<? extends Type<?>>, Class<? extends WidgetField>> typeMap = new HashMap<>();

	/** Field class registrations */
	private static Map<Class<?>, Class<? extends WidgetField>> classMap = new HashMap<>();

	private GapList<UIControl> controls = GapList.create();
	private EventHandlers<Object> eventHandlers = new EventHandlers<>();
	private boolean validLabels = true;
	private boolean nameLabels = true;
	private boolean editable = true;

	/** Parent form */
	UIForm parent;

	/** Child forms */
	GapList<UIForm> children = GapList.create();

	/** Panel used by this form */
	UIPanel panel;

	/** Handler */
	Object handler;

	// -------------------------------------------------------------------------
	// UI forms management
	// -------------------------------------------------------------------------

	protected UIForm(UIForm parent, UIPanel panel) {
		this.parent = parent;
		this.panel = panel;
		// The form tree is built at construction: a child is registered with its parent
		// immediately.
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public void dispose() {
		// Each child's dispose removes the child from this list. So the loop takes the first entry
		// until none is left, instead of iterating a list that shrinks underneath it.
		while (true) {
			UIForm form = children.peekFirst();
			if (form == null) {
				break;
			} else {
				form.dispose();
			}
		}
		// Controls are released after all child forms, and this form is detached from its parent
		// last. Observing stops with the form.
		enableTimer(false);
		disposeControls();
		if (parent != null) {
			parent.children.remove(this);
		}
	}

	public UIForm getParent() {
		return parent;
	}

	public UIPanel getPanel() {
		return panel;
	}

	public void setPanel(UIPanel panel) {
		this.panel = panel;
	}

	public UIForm setHandler(Object handler) {
		this.handler = handler;
		// handler must be non-null, since its class is scanned for UIChange methods. An empty
		// result leaves changeMethods null and stops the timer; any match starts observing.
		this.changeMethods = getAnnotatedMethods(handler.getClass(), UIChange.class);
		if (changeMethods.isEmpty()) {
			changeMethods = null;
			enableTimer(false);
		} else {
			enableTimer(true);
		}
		return this;
	}

	/**
	 * Return list of methods which are annotated with specified annotation.
	 * 
	 * @param cls
	 *            class to return methods for
	 * @param annotation
	 *            annotation
	 * @param <A>
	 *            annotation type
	 * @return list of methods
	 */
	static <A extends Annotation> List<Executable> getAnnotatedMethods(Class<?> cls, Class<A> annotation) {
		// Returns an empty list, never null, when no method carries the annotation.
		List<Executable> methods = GapList.create();
		for (Executable method : ReflectTools.getAnyMethods(cls)) {
			if (method.isAnnotationPresent(annotation)) {
				methods.add(method);
			}
		}
		return methods;
	}

	/**
	 * Handle UI action event.
	 * UI action event will call event handler method if method handler is set.
	 * Convention: id attribute of action specifies method to be called.
	 * Supported methods are: without parameters, ActionEvent as single parameter.
	 * 
	 * @param ev
	 *            event to be processed
	 */
	public void handleActionEvent(ActionEvent ev) {
		// Events are dropped silently when there is no handler or the action has no id.
		if (handler == null)
			return;

		String name = ev.getAction().getId();
		if (name == null)
			return;

		// Find methods using name convention or annotation
		List<Executable> methods = GapList.create();
		// Only UIMethod-annotated methods are candidates. A method matches by its own name or by
		// an annotation value equal to the id, and every match is invoked, e.g. two overloads of
		// the same name.
		for (Executable method : getAnnotatedMethods(handler.getClass(), UIMethod.class)) {
			if (method.getName().equals(name)) {
				methods.add(method);
			} else if (ReflectAnnotations.hasAnnotatedValue(method, UIMethod.class, name)) {
				methods.add(method);
			}
		}
		if (methods.isEmpty()) {
			LOG.warn("No method found: {}", name);
			return;
		}

		// Invoke method(s)
		for (Executable method : methods) {
			// Each method runs in its own try, so one failing method does not stop the others.
			try {
				invokeActionMethod(method, ev);
			} catch (Exception ex) {
				LOG.error("Unexpected error occured in method " + method, ex);
			}
		}
	}

	/**
	 * Invoke method for action event.
	 * 
	 * @param method
	 *            method to invoke
	 */
	void invokeActionMethod(Executable method, ActionEvent ev) {
		ICommand cmd;
		// Accepts no parameters or exactly one of type ActionEvent. The type check is exact, so a
		// parameter declared as Object is rejected.
		Class<?>[] paramTypes = method.getParameterTypes();
		if (paramTypes.length == 0) {
			// The result is cast to ICommand, so a method returning another type throws here;
			// handleActionEvent catches and logs it.
			cmd = (ICommand) ReflectTools.invokeMethod(method, handler);
		} else if (paramTypes.length == 1 && paramTypes[0] == ActionEvent.class) {
			cmd = (ICommand) ReflectTools.invokeMethod(method, handler, ev);
		} else {
			LOG.warn("Method has invalid parameters: {}", method);
			return;
		}
		if (cmd != null) {
			App.getInstance().getController().execute(cmd);
		}
	}

	/**
	 * Handle UI value event.
	 * Convention: id attribute of field specifies method to be called.
	 * The method is only called if it is annotated with {@link UIMethod}.
	 * UI value event will call event handler method if method handler is set.
	 * Supported methods are: without parameters, ValueEvent as single parameter.
	 * 
	 * @param ev
	 *            event to be processed
	 */
	@SuppressWarnings("unchecked")
	public void handleValueEvent(ValueEvent ev) {
		ICommand cmd = null;
		if (handler == null)
			return;
		// Events without a source field are ignored.
		if (ev == null || ev.getSource() == null) {
			return;
		}

		// Find method using name convention
		String name = ev.getSource().getId();
		if (name == null)
			return;
		// Lookup is by name only. The method found is invoked only if it carries UIMethod;
		// otherwise the event is ignored without a log entry.
		Executable method = ReflectTools.getAnyMethodByName(handler.getClass(), name);
		if (method == null) {
			LOG.warn("No method found: {}", name);
			return;
		}

		// Get method parameters
		UIMethod uiMethod = method.getAnnotation(UIMethod.class);
		if (uiMethod != null) {
			// Same parameter rule as actions, but with ValueEvent: none, or exactly one parameter
			// of that exact type.
			Class<?>[] paramTypes = method.getParameterTypes();
			if (paramTypes.length == 0) {
				try {
					cmd = (ICommand) ReflectTools.invokeMethod(method, handler);
				} catch (Exception ex) {
					LOG.error("Unexpected error occured in method " + method, ex);
				}
			} else if (paramTypes.length == 1 && paramTypes[0] == ValueEvent.class) {
				try {
					cmd = (ICommand) ReflectTools.invokeMethod(method, handler, ev);
				} catch (Exception ex) {
					LOG.error("Unexpected error occured in method " + method, ex);
				}
			} else {
				LOG.error("Method has invalid parameters: {}", method);
				return;
			}
		}
		if (cmd != null) {
			App.getInstance().getController().execute(cmd);
		}
	}

	// -------------------------------------------------------------------------
	// Events
	// -------------------------------------------------------------------------

	public void addEventHandler(EventHandler<?> handler) {
		// The cast lets handlers for different event types share one list.
		this.eventHandlers.addHandler((EventHandler<Object>) handler);
	}

	public void removeEventHandler(EventHandler<?> handler) {
		this.eventHandlers.removeHandler((EventHandler<Object>) handler);
	}

	public void addValueHandler(ValueHandler handler) {
		addEventHandler(handler);
	}

	public void removeValueHandler(ValueHandler handler) {
		removeEventHandler(handler);
	}

	public void addActionHandler(ActionHandler handler) {
		addEventHandler(handler);
	}

	public void removeActionHandler(ActionHandler handler) {
		removeEventHandler(handler);
	}

	public void sendEvent(Object event) {
		// Order: this form's handler method first, then registered handlers, then the parent. The
		// parent repeats all three steps, so every ancestor up to the root sees the event.
		if (event instanceof ActionEvent) {
			handleActionEvent((ActionEvent) event);
		} else if (event instanceof ValueEvent) {
			handleValueEvent((ValueEvent) event);
		}

		// Send to handlers
		this.eventHandlers.sendEvent(event);

		// Propagate to parent
		if (parent != null) {
			parent.sendEvent(event);
		}
	}

	// -------------------------------------------------------------------------
	// Render controls
	// -------------------------------------------------------------------------

	/**
	 * Render control. Depending on the widget, fields are based on existing widget or a new
	 * widget is created.
	 * 
	 * @param control
	 *            control to be rendered
	 */
	public void renderControl(UIControl control) {
		// Use widget if existing
		WidgetControl widget = control.getWidget();

		// Create widget
		if (widget == null) {
			// A control without its own widget gets one from the subclass.
			widget = getWidgetControl(control);
		}
		// Render control
		widget.setControl(control);
		// The control is attached first because createControl reads it back from the widget.
		createControl(widget);
	}

	/**
	 * Create control based on widget (either created new or obtained from {@link UIControl#getWidget()}).
	 * 
	 * @param widget
	 *            widget
	 */
	public void createControl(WidgetControl widget) {
		// The form is set before the contents are built, so createContents can reach the form.
		widget.getControl().setForm(this);
		widget.createContents(getPanel());
	}

	public abstract WidgetControl getWidgetControl(UIControl control);

	/**
	 * Render all controls composed.
	 */
	public abstract void renderControls();

	/**
	 * Dispose all controls (if form is not used anymore).
	 * This has to be done to release UI resources.
	 */
	public abstract void disposeControls();

	public void addAction(UIAction action) {
	}

	public void addControl(UIControl control) {
		controls.add(control);
		// A read-only form makes each added control read-only. An editable form leaves the
		// control's own setting as it is.
		if (!editable) {
			control.setEditable(false);
		}
		control.setForm(this);
	}

	public void addControl(WidgetControl control) {
		addControl(control.getControl());
	}

	public List<UIControl> getControls() {
		return controls;
	}

	public void addControls(List<UIControl> controls) {
		for (UIControl control : controls) {
			addControl(control);
		}
	}

	public void addFields(List<UIField<?>> fields) {
		for (UIField<?> control : fields) {
			addControl(control);
		}
	}

	public List<UIField<?>> getFields() {
		// Builds a new list on each call: this form's fields first, then each child's fields,
		// depth-first.
		GapList<UIField<?>> fields = GapList.create();
		for (UIControl control : controls) {
			if (control instanceof UIField) {
				fields.add((UIField<?>) control);
			}
		}
		for (UIForm form : children) {
			fields.addAll(form.getFields());
		}
		return fields;
	}

	public boolean isValid() {
		// Validity covers the whole subtree, since getFields includes child forms.
		return getFirstErrorField() == null;
	}

	public boolean hasChanges() {
		for (UIField<?> field : getFields()) {
			if (field.hasChanges()) {
				return true;
			}
		}
		return false;
	}

	public UIField<?> getFirstErrorField() {
		for (UIField<?> field : getFields()) {
			if (!field.isValidValue()) {
				return field;
			}
		}
		return null;
	}

	public List<UIField<?>> getErrorFields() {
		List<UIField<?>> fields = GapList.create();
		for (UIField<?> field : getFields()) {
			if (!field.isValidValue()) {
				fields.add(field);
			}
		}
		return fields;
	}

	// -------------------------------------------------------------------------
	// Support for beans
	// -------------------------------------------------------------------------

	/**
	 * Create fields for properties of specified bean.
	 * 
	 * @param properties
	 *            properties to create fields for
	 * @param bean
	 *            bean to set values from (null if none)
	 * @return list of fields created
	 */
	public static List<UIField<?>> getFields(List<Property<?>> properties, Object bean) {
		// One field per property, in property order. writeFields relies on this order.
		GapList<UIField<?>> fields = new GapList<>(properties.size());
		for (Property<?> prop : properties) {
			Type<Object> type = (Type<Object>) prop.getType();
			UIField<Object> field = new UIField<Object>(prop.getName(), type);
			field.setLabel(prop.getName());
			// Read-only properties produce non-editable fields.
			if (!prop.canWrite()) {
				field.setEditable(false);
			}

			// Set field value
			Object value = null;
			// A null bean clears each field instead of reading a value.
			if (bean != null) {
				value = ((Property<Object>) prop).getObject(bean);
				field.setValue(value);
			} else {
				field.clear();
			}

			fields.add(field);
		}

		return fields;
	}

	/**
	 * Write field values to beans.
	 * 
	 * @param fields
	 *            fields
	 * @param properties
	 *            properties
	 * @param bean
	 *            bean
	 */
	public static void writeFields(List<UIField<?>> fields, List<Property<?>> properties, Object bean) {
		// Fields and properties are paired by index, as created by getFields(properties, bean).
		// properties must be at least as long as fields. Non-editable fields are skipped, so their
		// properties are not written.
		for (int i = 0; i < fields.size(); i++) {
			UIField<?> field = fields.get(i);
			if (field.isEditable()) {
				Property<Object> prop = (Property<Object>) properties.get(i);
				prop.setObject(bean, field.getValue());
			}
		}
	}

	// -------------------------------------------------------------------------
	// Editable
	// -------------------------------------------------------------------------

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		// Only this form's own controls are changed; child forms keep their setting. Controls
		// added later follow the flag through addControl.
		this.editable = editable;
		for (UIControl control : controls) {
			control.setEditable(editable);
		}
	}

	/**
	 * Revert editable fields to initial values.
	 */
	public void revertChanges() {
		for (UIField<?> field : getFields()) {
			field.revert();
		}
	}

	// -------------------------------------------------------------------------
	// Labels
	// -------------------------------------------------------------------------

	public boolean hasNameLabel() {
		return nameLabels;
	}

	public UIForm setNameLabels(boolean enable) {
		this.nameLabels = enable;
		return this;
	}

	public boolean hasValidLabel() {
		return validLabels;
	}

	public UIForm setValidLabels(boolean enable) {
		this.validLabels = enable;
		return this;
	}

	// -------------------------------------------------------------------------
	// Register fields
	// -------------------------------------------------------------------------

	/**
	 * Register field class for specified type.
	 * 
	 * @param type
	 *            field type
	 * @param field
	 *            field class
	 */
	public static void registerField(Class<? extends Type<?>> type, Class<? extends WidgetField> field) {
		// Registrations cannot be replaced; a second registration for the same key throws.
		if (typeMap.containsKey(type)) {
			throw new IllegalArgumentException("Duplicate");
		}
		typeMap.put(type, field);
	}

	/**
	 * Register field class for specified type.
	 * 
	 * @param type
	 *            field type
	 * @param field
	 *            field class
	 */
	public static void registerFieldForClass(Class<?> type, Class<? extends WidgetField> field) {
		if (classMap.containsKey(type)) {
			throw new IllegalArgumentException("Duplicate");
		}
		classMap.put(type, field);
	}

	/**
	 * Get field class for specified type.
	 * 
	 * @param type
	 *            field type
	 * @return field class
	 */
	protected static Class<? extends WidgetField> getFieldClass(Type<?> type) {
		// A registration for the Type class wins over one for the object class. Both are
		// exact-class lookups with no superclass search, and the result is null when neither
		// matches.
		Class<? extends WidgetField> swtFieldClass = typeMap.get(type.getClass());
		if (swtFieldClass == null) {
			swtFieldClass = classMap.get(type.getObjectType());
		}
		return swtFieldClass;
	}

	/**
	 * Helper method to get label text.
	 * 
	 * @param field
	 *            field to get label for
	 * @return label text
	 */
	public static String getLabelText(UIField<?> field) {
		String label = field.getLabel();
		// Blank labels give an empty text, so no lone colon appears, e.g. "Name" -> "Name:", "  "
		// -> "".
		if (label == null || label.trim().length() == 0) {
			return "";
		}
		return label + ":";
	}

	public UIForm setLabels(boolean enable) {
		this.nameLabels = enable;
		this.validLabels = enable;
		return this;
	}

	// -------------------------------------------------------------------------
	// createXXX methods
	// -------------------------------------------------------------------------

	public void createAction(WidgetAction action) {
		action.setForm(this);
		action.createContents(getPanel());
	}

	public void createAction(WidgetAction action, UIAction uia) {
		action.setAction(uia);
		createAction(action);
	}

	public <T> UIField<T> createField(WidgetField widgetField, UIValue<T> val) {
		return doCreateField(widgetField, val);
	}

	public <T> UIField<T> createField(WidgetField widgetField, T val) {
		return doCreateField(widgetField, val);
	}

	@SuppressWarnings("unchecked")
	<T> UIField<T> doCreateField(WidgetField widgetField, Object obj) {
		UIField<T> field;
		// An existing UIField is used as it is. A UIValue seeds a new field with its current value
		// and stays attached as holder. Any other object becomes the field's value.
		if (obj instanceof UIField) {
			field = (UIField<T>) obj;
		} else if (obj instanceof UIValue) {
			UIValue<T> uiVal = (UIValue<T>) obj;
			field = UIField.fromValue(uiVal.get());
			field.setHolderValue(uiVal);
		} else {
			field = UIField.fromValue((T) obj);
		}
		doCreateField(widgetField, field);
		return field;
	}

	@SuppressWarnings("unchecked")
	public <T> UIField<T> createField(WidgetField widgetField, Object bean, String prop) {
		UIField<?> field = UIField.fromProperty(bean, prop);
		doCreateField(widgetField, field);
		return (UIField<T>) field;
	}

	public void createField(WidgetField widgetField) {
		doCreateField(widgetField, widgetField.getField());
	}

	void doCreateField(WidgetField widgetField, UIField<?> field) {
		// Order: link field to widget, add the field (form set, editable applied), link widget to
		// field, and build contents last so createContents sees the complete field.
		field.setWidget(widgetField);
		addControl(field);
		widgetField.setField(field);
		widgetField.createContents(getPanel());
	}

}
