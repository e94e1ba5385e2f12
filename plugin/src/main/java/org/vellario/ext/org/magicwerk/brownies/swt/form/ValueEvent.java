/*
 * Wraps the UIField whose value changed; UIForm.handleValueEvent finds the handler method by this
 * source's id.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form;

/**
 * Class representing value event.
 * 
 */
public class ValueEvent {

	/** Source control */
	public UIField source;

	public ValueEvent(UIField source) {
		this.source = source;
	}

	/**
	 * A null source makes handleValueEvent return without any action.
	 */
	public UIField getSource() {
		return source;
	}

	@Override
	public String toString() {
		return "ValueEvent [source=" + source + "]";
	}

}
