/*
 * Renders a list of actions as an SWT ToolBar with one push item per action. Each item gets a
 * ToolItemAction registered as its action's widget, so changing the action's editability enables
 * or disables the item. An item shows the action's image when one loads and falls back to the
 * label text otherwise, always uses the label as its tooltip, and runs the action when clicked.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.vellario.ext.org.magicwerk.brownies.swt.ImageTools;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIAction;

/**
 * Toolbar containing a tool item for each action.
 */
public class ToolBarAction extends SwtAction {
	/**
	 * Stands for one ToolItem that the tool bar has already built, so it creates nothing itself
	 * and maps editability to the item's enabled state.
	 */
	class ToolItemAction extends SwtAction {
		ToolItem toolItem;

		public ToolItemAction(ToolItem toolItem) {
			this.toolItem = toolItem;
		}

		@Override
		public void setEditable(boolean editable) {
			toolItem.setEnabled(editable);
		}

		@Override
		public void select() {
			// Nothing to do
		}

		@Override
		public void createContents(Composite composite) {
			// Nothing to do
		}
	}

	/**
	 * Passed to the ToolBar constructor; it stays 0, meaning no style bits, unless setStyle is
	 * called before createContents.
	 */
	private int style;

	private ToolBar toolBar;

	private boolean useImage = true;
	private boolean useText = false;

	//----------------------------------------------------------------------
	// ToolBarAction
	//----------------------------------------------------------------------
	/**
	 * Represents toolbar containing action objects (buttons).
	 * 
	 * @param actions
	 *            Actions shown in the toolbar
	 */
	public ToolBarAction(List<UIAction> actions) {
		setAction(actions);
	}

	public ToolBar getToolBar() {
		return toolBar;
	}

	public ToolBarAction setStyle(int style) {
		this.style = style;
		return this;
	}

	@Override
	public void createContents(Composite parent) {
		toolBar = new ToolBar(parent, style);
		setSwtControl(toolBar);

		List<UIAction> actions = getActions();
		for (int i = 0; i < actions.size(); i++) {
			// Declared final so the selection listener captures this iteration's action.
			final UIAction action = actions.get(i);
			ToolItem item = new ToolItem(toolBar, SWT.PUSH);

			ToolItemAction itemAction = new ToolItemAction(item);
			itemAction.setEditable(action.isEditable());
			action.setWidget(itemAction);

			if (useText) {
				item.setText(action.getLabel());
			}
			Image image = null;
			if (useImage && action.getImageUrl() != null) {
				image = ImageTools.loadImageFromUrl(action.getImageUrl());
				item.setImage(image);
			}
			// With the defaults (useImage true, useText false), an action with an image URL shows
			// only its icon, and one without an image shows its label so the item is never blank.
			if (useText || image == null) {
				item.setText(action.getLabel());
			}

			item.setToolTipText(action.getLabel());

			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					action.execute();
				}
			});
		}
	}
}
