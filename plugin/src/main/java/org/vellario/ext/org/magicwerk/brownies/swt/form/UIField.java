package org.vellario.ext.org.magicwerk.brownies.swt.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.vellario.ext.org.magicwerk.brownies.core.types.Property;
import org.vellario.ext.org.magicwerk.brownies.core.types.Type;
import org.vellario.ext.org.magicwerk.brownies.core.validator.MultiEnumHelper;
import org.vellario.ext.org.magicwerk.brownies.core.values.ObjectRecordType;

/**
 * UI field: a value of a type edited by a widget.
 * <p>
 * Text the user enters which is no valid value of the type is kept with an error message, so the field is then
 * invalid. The value the field holds when its widget is attached is its original value: the field has changes when
 * the value differs from it, and revert restores it. Every change updates the widget and sends a {@link ValueEvent}
 * to the form.
 *
 * @param <T> type of value
 */
public class UIField<T> extends UIControl {

	private final Type<T> type;
	private T value;
	private T origValue;
	/** Text entered which is no valid value, null if the value is valid */
	private String invalidText;
	private String errorMessage;
	private String description;
	/** Holder updated with each valid value, null if none */
	private UIValue<T> holderValue;
	/** True once the widget is attached */
	private boolean attached;

	/**
	 * @param name name used as id
	 * @param type type of value
	 */
	public UIField(String name, Type<T> type) {
		super(name);
		this.type = type;
	}

	/**
	 * Create field without name holding value. Its type is derived from the value's class.
	 *
	 * @param value value, not null
	 * @param <T> type of value
	 * @return field
	 */
	@SuppressWarnings("unchecked")
	public static <T> UIField<T> fromValue(T value) {
		UIField<T> field = new UIField<>(null, Type.forClass((Class<T>) value.getClass()));
		field.setValue(value);
		return field;
	}

	/**
	 * Create field for a property of a bean, holding its value. Read-only properties give non-editable fields.
	 *
	 * @param bean bean
	 * @param name property name
	 * @return field
	 */
	@SuppressWarnings("unchecked")
	public static UIField<?> fromProperty(Object bean, String name) {
		for (Property<?> prop : new ObjectRecordType(bean.getClass()).getProperties()) {
			if (prop.getName().equals(name)) {
				UIField<Object> field = new UIField<>(name, (Type<Object>) prop.getType());
				field.setLabel(name);
				field.setValue(prop.getObject(bean));
				if (!prop.canWrite()) {
					field.setEditable(false);
				}
				return field;
			}
		}
		throw new IllegalArgumentException("No property " + name + " in " + bean.getClass().getName());
	}

	public Type<T> getTypeInfo() {
		return type;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
		this.invalidText = null;
		this.errorMessage = (value == null && !type.isNullable()) ? "Value required" : null;
		changed();
	}

	/**
	 * Set value to null.
	 */
	public void clear() {
		setValue(null);
	}

	/**
	 * @return text entered if it is invalid, else the formatted value
	 */
	public String getAsString() {
		return (invalidText != null) ? invalidText : type.getConverter().format(value);
	}

	/**
	 * Set value from text. Text which the type's converter rejects makes the field invalid and is kept.
	 *
	 * @param text text
	 */
	public void setFromString(String text) {
		try {
			T val = type.getConverter().parse(text);
			setValue(val);
		} catch (IllegalArgumentException e) {
			this.invalidText = text;
			this.errorMessage = (e.getMessage() != null) ? e.getMessage() : "Invalid value";
			changed();
		}
	}

	public boolean isValidValue() {
		return errorMessage == null;
	}

	/**
	 * @return message why the field is invalid, null if valid
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	public String getDescription() {
		return description;
	}

	public boolean hasChanges() {
		return invalidText != null || !Objects.deepEquals(value, origValue);
	}

	/**
	 * Restore original value.
	 */
	public void revert() {
		setValue(origValue);
	}

	/**
	 * Return texts of the enum constants for an enum or multi enum field.
	 *
	 * @return enum texts, null for other fields
	 */
	public List<String> getEnumTexts() {
		Class<?> cls = type.getObjectType();
		if (MultiEnumHelper.isMultiEnumClass(cls)) {
			cls = cls.getComponentType();
		} else if (!cls.isEnum()) {
			return null;
		}
		List<String> texts = new ArrayList<>();
		for (Object c : cls.getEnumConstants()) {
			texts.add(c.toString());
		}
		return texts;
	}

	/**
	 * Set holder which receives each valid value of the field.
	 *
	 * @param holderValue holder
	 */
	public void setHolderValue(UIValue<T> holderValue) {
		this.holderValue = holderValue;
	}

	public void setWidget(WidgetField widget) {
		this.widget = widget;
	}

	/**
	 * Attach widget whose controls have been created: the current value becomes the original value and is shown.
	 *
	 * @param widget widget
	 */
	public void attach(WidgetField widget) {
		this.widget = widget;
		this.attached = true;
		this.origValue = value;
		if (!isEditable()) {
			widget.setEditable(false);
		}
		widget.update();
		widget.writeToValid();
	}

	void changed() {
		if (holderValue != null && isValidValue()) {
			holderValue.set(value);
		}
		if (attached) {
			((WidgetField) widget).update();
			((WidgetField) widget).writeToValid();
		}
		if (getForm() != null) {
			getForm().sendEvent(new ValueEvent(this));
		}
	}
}
