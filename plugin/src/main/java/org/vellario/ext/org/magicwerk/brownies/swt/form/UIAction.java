package org.vellario.ext.org.magicwerk.brownies.swt.form;

/**
 * UI action: executing it sends an {@link ActionEvent} to its form, which calls the handler method named by its
 * id (see {@link UIForm#handleActionEvent}) and the action handlers.
 */
public class UIAction extends UIControl {

	/** URL of image shown for action, null if none */
	private String imageUrl;

	public UIAction(String id, String label) {
		super(id, label);
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setWidget(WidgetAction widget) {
		this.widget = widget;
	}

	/**
	 * Set whether action is enabled. Its widget follows at once, even one which only wraps a tool item.
	 */
	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		if (widget != null && !widget.getHasContents()) {
			widget.setEditable(editable);
		}
	}

	/**
	 * Execute action by sending an action event to its form.
	 */
	public void execute() {
		getForm().sendEvent(new ActionEvent(this));
	}
}
