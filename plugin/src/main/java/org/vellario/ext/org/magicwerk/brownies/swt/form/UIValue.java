package org.vellario.ext.org.magicwerk.brownies.swt.form;

/**
 * This object basically holds another object which will be updated via UI.
 * So UI can get the value of the holder when creating UIField without to know about the object
 * the value comes from.
 * Value changes are notified via event handler.
 * 
 */
public class UIValue<T> {

	/**
	 * Event class triggered when value is set (field has modified or button clicked).
	 */
	public static class ValueChangedEvent<T> {

		T value;

		/**
		 * Create value changed event.
		 * 
		 * @param value
		 *            value
		 */
		public ValueChangedEvent(T value) {
			this.value = value;
		}

		/**
		 * Get value.
		 * 
		 * @return value
		 */
		public T getValue() {
			return value;
		}

	}

	/**
	 * Value as set by client code
	 */
	private T value;

	/**
	 * Event handlers
	 */
	private EventHandlers<ValueChangedEvent<T>> eventHandlers = new EventHandlers<>();

	/**
	 * Create value holder.
	 */
	public UIValue() {
		// nothing to do
	}

	/**
	 * Create value holder for specified value.
	 * 
	 * @param value
	 *            value
	 */
	public UIValue(T value) {
		this.value = value;
	}

	/**
	 * Get value.
	 * 
	 * @return value
	 */
	public T get() {
		return value;
	}

	/**
	 * Set value.
	 * Value changed event handlers will be called.
	 * 
	 * @param value
	 *            value
	 */
	public void set(T value) {
		// The value is stored before notifying, so handlers calling get() see the new one.
		// Handlers are notified on every set, even when the value is unchanged.
		this.value = value;
		ValueChangedEvent<T> event = new ValueChangedEvent<T>(value);
		eventHandlers.sendEvent(event);
	}

	/**
	 * Add value changed event handler.
	 * 
	 * @param listener
	 *            listener
	 */
	public void addHandler(EventHandler<ValueChangedEvent<T>> listener) {
		eventHandlers.addHandler(listener);
	}

	/**
	 * Remove value changed event handler.
	 * 
	 * @param listener
	 *            listener
	 */
	public void removeHandler(EventHandler<ValueChangedEvent<T>> listener) {
		eventHandlers.removeHandler(listener);
	}

	@Override
	public String toString() {
		return "[UIValue: " + value + "]";
	}

}
