/*
 * Button-like widget holding UIAction objects; setting one action, or rendering a UIAction
 * control, links that action back to this widget, and setForm passes the form on to each held
 * action.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form;

import java.util.List;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * UI widget for action.
 * Replacement for org.eclipse.swt.widgets.Button.
 * 
 */
public abstract class WidgetAction extends WidgetControl {

	static final Logger LOG = LoggerFactory.getLogger(WidgetAction.class);

	/** Actions */
	private GapList<UIAction> actions = GapList.create();

	public void setForm(UIForm form) {
		for (UIAction action : actions) {
			action.setForm(form);
		}
	}

	/** A rendered UIAction control becomes this widget's action */
	@Override
	public void setControl(UIControl control) {
		super.setControl(control);
		setAction((UIAction) control);
	}

	public WidgetAction setAction(UIAction action) {
		action.setWidget(this);
		// Resets the list to hold only this action, so getAction's single-element check then
		// passes.
		actions.initArray(action);
		return this;
	}

	public UIAction getAction() {
		CheckTools.check(actions.size() == 1);
		return actions.getFirst();
	}

	public List<UIAction> getActions() {
		return actions.copy();
	}

	public void setAction(List<UIAction> actions) {
		// Unlike setAction(UIAction), this does not call setWidget on the given actions.
		this.actions = GapList.create(actions);
	}

}
