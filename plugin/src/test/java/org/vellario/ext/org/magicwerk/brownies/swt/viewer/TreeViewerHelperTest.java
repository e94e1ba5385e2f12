/*
 * Drives a JFace TreeViewer through TreeViewerHelper and TreeViewerEventHandler over trees served
 * by ObjectTreeDataProvider, firing synthetic SWT events straight at the Tree widget instead of
 * using real input. The tests cover columns taken from the values' getters, sorting by header
 * clicks, which selections count as clicks, context menus on right clicks, and a refused drop onto
 * a node's own child. Each test builds its data, opens a Shell and only then reads items, because
 * rows must exist before they can be checked. tearDown disposes every shell, so widgets from one
 * test never reach the next.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.display;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.select;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.vellario.ext.org.magicwerk.brownies.core.collections.MapTree;
import org.vellario.ext.org.magicwerk.brownies.swt.SwtTests;
import org.vellario.ext.org.magicwerk.brownies.swt.app.App;

/**
 * S6: a TreeViewer filled by TreeViewerHelper from an ObjectTreeDataProvider.
 */
public class TreeViewerHelperTest {

	/**
	 * Value stored in tree nodes; its two public getters are what the tests expect to appear as
	 * the "name" and "size" columns.
	 */
	public static class Item {
		String name;
		long size;

		Item(String name, long size) {
			this.name = name;
			this.size = size;
		}

		// @formatter:off
		public String getName() { return name; }
		public long getSize() { return size; }
		// @formatter:on
	}

	@AfterEach
	void tearDown() {
		SwtTests.disposeShells();
	}

	@Test
	public void testTreeViewer() {
		new App();
		MapTree<String, Item> root = new MapTree<>();
		// A node with a key and a null value is the key-only case, expected to show its key in
		// column 0, an empty size cell and the folder image.
		MapTree<String, Item> group = root.addNode(new MapTree<>("group", null));
		// b is added before a, so the initial row order differs from the name order and a sort has
		// a visible effect.
		MapTree<String, Item> b = group.addNode(new MapTree<>(null, new Item("b", 4)));
		MapTree<String, Item> a = group.addNode(new MapTree<>(null, new Item("a", 3)));
		// c is a child of a, which is the second row, so after expandAll it is found at
		// groupItem.getItem(1).getItem(0).
		a.addNode(new MapTree<>(null, new Item("c", 2)));

		Shell shell = new Shell();
		shell.setLayout(new FillLayout());
		TreeViewer viewer = new TreeViewer(shell, SWT.FULL_SELECTION);
		List<Object> clicks = new ArrayList<>();
		TreeViewerHelper<Object> helper = new TreeViewerHelper<Object>(viewer) {
			@Override
			public void onClick(Object selection) {
				clicks.add(selection);
			}
		};
		helper.setProviders(new ObjectTreeDataProvider(root));
		shell.setSize(400, 300);
		shell.open();
		// Expanding everything creates the child TreeItems that the checks below read.
		viewer.expandAll();

		// Columns from the properties of the common type, a key-only node shows its key and the folder image
		Tree tree = viewer.getTree();
		assertEquals(2, tree.getColumnCount());
		assertEquals("name", tree.getColumn(0).getText());
		assertEquals("size", tree.getColumn(1).getText());
		TreeItem groupItem = tree.getItem(0);
		assertEquals("group", groupItem.getText(0));
		assertEquals("", groupItem.getText(1));
		assertNotNull(groupItem.getImage(0));
		assertEquals("b", groupItem.getItem(0).getText(0));
		assertEquals("4", groupItem.getItem(0).getText(1));
		assertEquals(display().getSystemColor(SWT.COLOR_RED), groupItem.getItem(0).getForeground(1));
		assertEquals("c", groupItem.getItem(1).getItem(0).getText(0));

		// Header clicks sort ascending, then descending
		select(tree.getColumn(0));
		assertEquals("a", groupItem.getItem(0).getText(0));
		select(tree.getColumn(0));
		assertEquals("b", groupItem.getItem(0).getText(0));
		select(tree.getColumn(1));
		assertEquals("a", groupItem.getItem(0).getText(0));

		// A selection by mouse is a click, one by keyboard is not
		TreeItem itemB = groupItem.getItem(1);
		tree.setSelection(itemB);
		// A Selection event with no preceding left-button MouseDown stands for a keyboard
		// selection and must not reach onClick.
		tree.notifyListeners(SWT.Selection, new Event());
		assertEquals(0, clicks.size());
		// Button 1 down, then Selection, then up is a mouse selection; onClick gets the tree node
		// b itself, not its Item value.
		Event down = new Event();
		down.button = 1;
		tree.notifyListeners(SWT.MouseDown, down);
		tree.notifyListeners(SWT.Selection, new Event());
		tree.notifyListeners(SWT.MouseUp, new Event());
		assertEquals(List.of(b), clicks);
		assertSame(b, helper.getSelectedElement());

		// Nodes without values have no properties to show as columns
		MapTree<String, Object> keys = new MapTree<>();
		keys.addNode(new MapTree<>("key", null));
		TreeViewer keyViewer = new TreeViewer(shell);
		new TreeViewerHelper<Object>(keyViewer).setProviders(new ObjectTreeDataProvider(keys));
		assertEquals(0, keyViewer.getTree().getColumnCount());
		assertEquals(1, keyViewer.getTree().getItemCount());
	}

	@Test
	public void testMenu() {
		new App();
		MapTree<String, Item> root = new MapTree<>();
		MapTree<String, Item> a = root.addNode(new MapTree<>(null, new Item("a", 1)));
		MapTree<String, Item> b = root.addNode(new MapTree<>(null, new Item("b", 2)));
		Shell shell = new Shell();
		shell.setLayout(new FillLayout());
		List<Object> clicks = new ArrayList<>();
		List<Object> menus = new ArrayList<>();
		// The same checks run on a helper-driven viewer and on a bare TreeViewerEventHandler; the
		// latter gets its content provider and input set by hand.
		TreeViewer helperViewer = new TreeViewer(shell);
		new TreeViewerHelper<Object>(helperViewer) {
			@Override
			public void onClick(Object selection) {
				clicks.add(selection);
			}

			@Override
			public void onMenu(Object selection, IMenuManager menu) {
				menus.add(selection);
			}
		}.setProviders(new ObjectTreeDataProvider(root));
		TreeViewer handlerViewer = new TreeViewer(shell);
		new TreeViewerEventHandler<Object>(handlerViewer) {
			@Override
			public void onClick(Object selection) {
				clicks.add(selection);
			}

			@Override
			public void onMenu(Object selection, IMenuManager menu) {
				menus.add(selection);
			}
		};
		handlerViewer.setContentProvider(new ObjectTreeDataProvider(root));
		handlerViewer.setInput(root);
		shell.setSize(400, 300);
		shell.open();

		for (TreeViewer viewer : List.of(helperViewer, handlerViewer)) {
			Tree tree = viewer.getTree();
			clicks.clear();
			menus.clear();
			// a is selected first, the way a keyboard would select it, so a selection exists
			// before the right click.
			tree.setSelection(tree.getItem(0));
			tree.notifyListeners(SWT.Selection, new Event());
			// A right click on b shows its menu; once closed, a stays selected and Enter clicks it
			rightClick(tree, tree.getItem(1).getBounds(), tree.getItem(1));
			// Only the right-clicked row b reaches onMenu.
			assertEquals(List.of(b), menus);
			// Once the menu closes, the selection is back on a, which is why Enter below clicks a
			// and not b.
			assertSame(a, tree.getSelection()[0].getData());
			Event enter = new Event();
			enter.character = '\r';
			tree.notifyListeners(SWT.KeyDown, enter);
			assertEquals(List.of(a), clicks);
			// A right click below the rows shows no menu
			Rectangle empty = new Rectangle(1, tree.getClientArea().height - 2, 1, 1);
			assertNull(tree.getItem(new Point(empty.x, empty.y)));
			// No item is passed, so no selection happens and the menu list must stay at [b].
			rightClick(tree, empty, null);
			assertEquals(List.of(b), menus);
		}
	}

	/** Press the right button in the area, select the item as the press does, show and hide the menu. */
	static void rightClick(Tree tree, Rectangle area, TreeItem item) {
		Event down = new Event();
		down.button = 3;
		// The centre of the area, in tree coordinates.
		down.x = area.x + area.width / 2;
		down.y = area.y + area.height / 2;
		tree.notifyListeners(SWT.MouseDown, down);
		if (item != null) {
			tree.setSelection(item);
			tree.notifyListeners(SWT.Selection, new Event());
		}
		tree.notifyListeners(SWT.MouseUp, new Event());
		Event detect = new Event();
		// MenuDetect carries display coordinates, so the press point is converted first.
		Point pt = tree.toDisplay(down.x, down.y);
		detect.x = pt.x;
		detect.y = pt.y;
		tree.notifyListeners(SWT.MenuDetect, detect);
		// Show then Hide opens and closes the menu; getMenu() must already return a menu installed
		// on the tree, otherwise this throws a NullPointerException.
		tree.getMenu().notifyListeners(SWT.Show, new Event());
		tree.getMenu().notifyListeners(SWT.Hide, new Event());
	}

	@Test
	public void testDropIntoOwnSubtree() {
		// Uses the plain core Tree rather than MapTree, so the drop works on parent and child
		// links.
		org.vellario.ext.org.magicwerk.brownies.core.collections.Tree<Object> root = new org.vellario.ext.org.magicwerk.brownies.core.collections.Tree<>();
		org.vellario.ext.org.magicwerk.brownies.core.collections.Tree<Object> a = root.addNode(new Item("a", 1));
		org.vellario.ext.org.magicwerk.brownies.core.collections.Tree<Object> c = a.addNode(new Item("c", 2));
		TreeViewer viewer = new TreeViewer(new Shell());
		viewer.setContentProvider(new ObjectTreeDataProvider(root));
		viewer.setInput(root);
		// Dropping a onto its own child c is refused and leaves the tree as it was
		LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection(a));
		// Target and location are overridden so the drop lands on c, a's own child, without any
		// real drag.
		TreeViewerHelper.MyDropListener drop = new TreeViewerHelper.MyDropListener(viewer) {
			@Override
			protected Object getCurrentTarget() {
				return c;
			}

			@Override
			protected int getCurrentLocation() {
				return ViewerDropAdapter.LOCATION_ON;
			}
		};
		// The refused drop returns false, and a keeps its parent and its single child c.
		assertFalse(drop.performDrop(null));
		assertSame(root, a.getParent());
		assertSame(a, c.getParent());
		assertEquals(List.of(c), a.getChildNodes());
	}
}
