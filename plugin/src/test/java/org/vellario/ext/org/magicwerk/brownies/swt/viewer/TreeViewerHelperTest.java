package org.vellario.ext.org.magicwerk.brownies.swt.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.display;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.select;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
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
		MapTree<String, Item> group = root.addNode(new MapTree<>("group", null));
		MapTree<String, Item> b = group.addNode(new MapTree<>(null, new Item("b", 4)));
		MapTree<String, Item> a = group.addNode(new MapTree<>(null, new Item("a", 3)));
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
		tree.notifyListeners(SWT.Selection, new Event());
		assertEquals(0, clicks.size());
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
}
