/*
 * Base for viewer providers over TreeImpl nodes, combining table-style column data with JFace tree
 * content and label roles. Cell text and images split on whether a node holds a value: a node
 * without one is a group row that shows its key only in column 0, through the getNodeText and
 * getNodeImage hooks. A node with a value gets its text from the subclass's getColumnValue,
 * formatted by the type of getColumnDesc. The plain ILabelProvider getText and getImage throw, so
 * the viewer must label cells through the column methods.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.viewer;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.vellario.ext.org.magicwerk.brownies.core.collections.TreeImpl;

public abstract class TreeDataProvider implements ITableDataProvider, ITreeContentProvider, ILabelProvider {

	/**
	 * The input object containing the data.
	 * 
	 * @return the input object
	 */
	public abstract Object getInput();

	@Override
	public String getColumnText(Object element, int index) {
		// The element must be a TreeImpl; any other object fails this cast.
		TreeImpl tree = (TreeImpl) element;
		if (tree.getValue() == null) {
			if (index == 0) {
				// Passes the node's key, not the node, so overrides of getNodeText receive the
				// key.
				return getNodeText(tree.getKey());
			} else {
				return "";
			}
		} else {
			Object value = getColumnValue(element, index);
			ColumnDesc<Object> colDesc = (ColumnDesc<Object>) getColumnDesc(index);
			// The column's Type does the formatting, so a null value is handled by that type's
			// format.
			return colDesc.getType().format(value);
		}
	}

	@Override
	public Image getColumnImage(Object element, int index) {
		TreeImpl tree = (TreeImpl) element;
		if (tree.getValue() == null) {
			if (index == 0) {
				// As with text, the hook gets the key; subclasses can ignore it, as the object
				// provider does.
				return getNodeImage(tree.getKey());
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public String getNodeText(Object key) {
		if (key == null) {
			// A missing key shows as an empty label instead of causing a NullPointerException in
			// toString.
			return "";
		} else {
			return key.toString();
		}
	}
	
	public Image getNodeImage(Object key) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Builds the whole child array just to test for emptiness, so the cost tracks getChildren.
		return (getChildren(element).length > 0);
	}
	
	@Override
	public Color getColumnForeground(Object elem, int index) {
		return null;
	}

	@Override
	public Color getColumnBackground(Object elem, int index) {
		return null;
	}

	@Override
	public Image getImage(Object element) {
		// Both throw, so a viewer that asks for plain row labels rather than column labels fails
		// here.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
	 */
	@Override
	public String getText(Object element) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
	 */
	@Override
	public boolean isLabelProperty(Object element, String property) {
		// With no label properties, property changes never prompt a label refresh.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
	 */
	@Override
	public void dispose() {
	}
}
