/*
 * Adapts a tree of TreeImpl nodes to a column-based JFace tree viewer, where each column is one
 * property of an ObjectRecordType, built either from the type TreeTools.getCommonType returns for
 * the tree or given by the caller. The viewer's input is the stored tree, getElements lists the
 * root's child nodes, and getChildren and getParent walk the tree from there. Cell values come
 * from reading a column's property off the node's value. A node with no value yields null in every
 * column, which the base class shows as a group row.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.viewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.vellario.ext.org.magicwerk.brownies.core.collections.TreeImpl;
import org.vellario.ext.org.magicwerk.brownies.core.collections.TreeTools;
import org.vellario.ext.org.magicwerk.brownies.core.types.Property;
import org.vellario.ext.org.magicwerk.brownies.core.types.Type;
import org.vellario.ext.org.magicwerk.brownies.core.values.ObjectRecordType;
import org.vellario.ext.org.magicwerk.brownies.swt.app.App;

/**
 * Generic content provider and label provider for a tree of objects.
 * 
 */
public class ObjectTreeDataProvider extends TreeDataProvider {
	/**
	 * Root of the tree shown; getInput hands this same object to the viewer as its input.
	 */
	TreeImpl<?, ?, ?> elems;

	/**
	 * Property list that defines the columns; a column index is an index into getProperties().
	 */
	ObjectRecordType classType;

	/**
	 * Create tree content provider.
	 * Common type is automatically determined.
	 * 
	 * @param elems tree of objects
	 */
	public ObjectTreeDataProvider(TreeImpl<?, ?, ?> elems) {
		this.elems = elems;
		// Only this constructor derives the record type, so every node's value is expected to fit
		// the type found here.
		Class<?> type = TreeTools.getCommonType(elems);
		classType = new ObjectRecordType(type);
	}

	/**
	 * Create tree content provider.
	 * 
	 * @param elems tree of objects
	 * @param classType object type to use for contents
	 */
	public ObjectTreeDataProvider(TreeImpl<?, ?, ?> elems, ObjectRecordType classType) {
		this.elems = elems;
		this.classType = classType;
	}
	
	@Override
	public Object getInput() {
		return elems;
	}
	
	@Override
	public int getNumColumns() {
		return classType.getProperties().size();
	}

	@Override
	public ColumnDesc<?> getColumnDesc(int index) {
		// The property's name is the column title and its type formats the cells in getColumnText.
		Property<?> property = classType.getProperties().get(index);
		String title = property.getName();
		Type<?> type = property.getType();
		return new ColumnDesc<Object>((Type<Object>) type, title);
	}

	@Override
	public Object getColumnValue(Object elem, int col) {
		TreeImpl<?, ?, ?> tree = (TreeImpl) elem;
		Object value = tree.getValue();
		// A node without a value has nothing to read the property from, so it returns null rather
		// than calling getObject on null.
		if (value == null) {
			return null;
		}
		Property<?> property = classType.getProperties().get(col);
		return property.getObject(value);
	}

	@Override
	public Image getNodeImage(Object element) {
		// Every group node gets the same folder image, whatever its key.
		return App.getInstance().loadResourceImage("../../resources/folder.gif");
	}
	
	@Override
	public Color getColumnForeground(Object elem, int index) {
		// Even Long values in the second column are highlighted
		if (index == 1) {
			Object val = getColumnValue(elem, index);
			if (val instanceof Long) {
				Long l = (Long) val;
				// Only even values turn red; for example, 4 % 2 is 0, while -3 % 2 is -1, so -3
				// stays in the default colour.
				if ((l % 2) == 0) {
					return Display.getCurrent().getSystemColor(SWT.COLOR_RED);
				}
			}
		}
		return null;
	}

	@Override
	public Object[] getElements(Object element) {
		TreeImpl<?, ?, ?> root = (TreeImpl<?,?,?>) element;
		// The root itself is never a row; the viewer's top level starts at its children.
		return root.getChildNodes().toArray();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	@Override
	public Object[] getChildren(Object parentElement) {
		TreeImpl<?,?,?> parent = (TreeImpl<?,?,?>) parentElement;
		// A leaf gets an empty array rather than its child list, so hasChildren reports false for
		// it.
		if (parent.isBranch()) {
			return parent.getChildNodes().toArray();
		} else {
			return new Object[0];
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	@Override
	public Object getParent(Object element) {
		TreeImpl<?,?,?> elem = (TreeImpl<?,?,?>) element;
		return elem.getParent();
	}
}
