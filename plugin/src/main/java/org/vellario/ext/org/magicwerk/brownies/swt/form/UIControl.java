package org.vellario.ext.org.magicwerk.brownies.swt.form;

/**
 * UI control: an element of a form, shown by a widget.
 * Base class for labels, actions and fields.
 */
public class UIControl {

	/** Id, e.g. the name of the handler method for actions or of the property for fields */
	private final String id;
	private String label;
	private boolean editable = true;
	private UIForm form;
	/** Widget showing the control, null before it is rendered */
	protected WidgetControl widget;

	public UIControl(String id) {
		this(id, null);
	}

	public UIControl(String id, String label) {
		this.id = id;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public UIControl setLabel(String label) {
		this.label = label;
		return this;
	}

	public UIForm getForm() {
		return form;
	}

	public void setForm(UIForm form) {
		this.form = form;
	}

	public WidgetControl getWidget() {
		return widget;
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * Set whether control is editable. A rendered widget follows at once.
	 *
	 * @param editable editable
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		if (widget != null && widget.getHasContents()) {
			widget.setEditable(editable);
		}
	}
}
