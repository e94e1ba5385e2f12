/*
 * Lays out a fixed number of SWT controls in a zero-inset MigLayout panel as a single row or
 * column. Subclasses give the count and build each control by index. createContents calls them in
 * index order, stores the controls, and gives each one layout constraints derived from direction
 * and alignment. The first control carries the flow and a split over all controls, so they share
 * one cell.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import java.util.List;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringFormatter;

/**
 * Base class to provide a group of n Swt controls.
 */
public abstract class ControlGroup extends SwtAction {

	// // TYPES
	// // --------------------------------------------------------------------

	static public enum Direction {
		HORIZONTAL, VERTICAL
	}

	static public enum Align {
		LEFT, CENTER, RIGHT, FILL
	}

	// // ATTRIBUTES
	// // --------------------------------------------------------------------

	private Direction direction = Direction.HORIZONTAL;
	private Align align = Align.FILL;

	/**
	 * This is null until createContents runs; afterwards it holds the controls in index order.
	 */
	private List<Control> controls;

	private Composite panel;

	// // INTERFACE
	// // --------------------------------------------------------------------

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public Align getAlign() {
		return align;
	}

	public void setAlign(Align align) {
		this.align = align;
	}

	public List<Control> getControls() {
		return controls;
	}

	abstract public int getNumControls();

	abstract public Control createControl(Composite parent, int index);

	// // INTERNAL ACCESS
	// // --------------------------------------------------------------------

	public Composite getComposite() {
		return panel;
	}

	// // CREATE CONTENTS
	// // --------------------------------------------------------------------

	@Override
	public void createContents(Composite parent) {
		this.panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new MigLayout("ins 0", "", ""));
		int num = getNumControls();

		controls = new GapList<Control>(num);
		for (int i = 0; i < num; i++) {
			Control control = createControl(panel, i);

			// Setup layout
			String flow, s;
			if (direction == Direction.HORIZONTAL) {
				flow = "flowx";
				if (align == Align.FILL) {
					// FILL puts every control in one size group, which gives them equal size.
					s = "sg 1";
				} else {
					s = "";
				}
			} else if (direction == Direction.VERTICAL) {
				flow = "flowy";
				if (align == Align.FILL) {
					s = "sg 1";
				} else {
					// The vertical non-FILL case uses the enum name, such as LEFT, as the
					// constraint.
					s = align.toString();
				}
			} else {
				throw new AssertionError();
			}
			if (i == 0) {
				// For example, with three horizontal FILL controls the first gets "flowx, split 3,
				// sg 1" and the others get "sg 1".
				s = StringFormatter.format("{}, split {}, {}", flow, num, s);
				control.setLayoutData(s);
			} else {
				control.setLayoutData(s);
			}

			controls.add(control);
		}
	}

}
