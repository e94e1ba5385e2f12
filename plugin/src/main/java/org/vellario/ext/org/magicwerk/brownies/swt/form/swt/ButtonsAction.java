/*
 * Turns a list of actions into a row or column of push buttons inside a zero-inset panel, one
 * button per action, labelled with the action's label. Direction and alignment are stored here and
 * handed to the button group at creation, so they must be set before createContents. Each button
 * runs its action when selected.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import java.util.List;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIAction;

/**
 * An action group consisting of 1 or more buttons.
 */
public class ButtonsAction extends SwtAction {

	// // ATTRIBUTES
	// // --------------------------------------------------------------------

	private ControlGroup.Direction direction = ControlGroup.Direction.HORIZONTAL;
	private ControlGroup.Align align = ControlGroup.Align.FILL;

	// // INIT
	// // --------------------------------------------------------------------

	public ButtonsAction(List<UIAction> actions) {
		setAction(actions);
	}

	// // INTERFACE
	// // --------------------------------------------------------------------

	public List<Button> getButtons() {
		return (List<Button>) (List<?>) getSwtControls();
	}

	public ControlGroup.Direction getDirection() {
		return direction;
	}

	public void setDirection(ControlGroup.Direction direction) {
		this.direction = direction;
	}

	public ControlGroup.Align getAlign() {
		return align;
	}

	public void setAlign(ControlGroup.Align align) {
		this.align = align;
	}

	// // CREATE CONTENTS
	// // --------------------------------------------------------------------

	@Override
	public void createContents(final Composite parent) {
		Composite buttonPanel = new Composite(parent, SWT.NONE);
		buttonPanel.setLayout(new MigLayout("ins 0", "", ""));

		List<UIAction> actions = getActions();

		List<String> items = new GapList<String>(actions.size());
		for (UIAction action : actions) {
			items.add(action.getLabel());
		}
		// Labels are collected in action order so that button i in the group matches action i in
		// the listener loop below.
		ButtonGroup pbg = new ButtonGroup(items, SWT.PUSH);
		pbg.setDirection(direction);
		pbg.setAlign(align);
		pbg.createContents(buttonPanel);
		List<Button> buttons = pbg.getButtons();
		for (int i = 0; i < actions.size(); i++) {
			// A final local so that each listener keeps its own action.
			final UIAction action = actions.get(i);
			buttons.get(i).addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					action.execute();
				}

			});
		}
		// The buttons become this action's SWT controls, which getButtons exposes.
		setSwtControls((List<Control>) (List<?>) buttons);
	}

}
