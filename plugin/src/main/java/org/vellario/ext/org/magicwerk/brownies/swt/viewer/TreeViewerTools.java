/*
 * Installs one data provider as both the content provider and the label provider of a tree viewer.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.viewer;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * Helpers for working with JFace TreeViewer class.
 */
public class TreeViewerTools {

    public static void setProviders(TreeViewer treeViewer, TreeDataProvider dataProvider) {
        treeViewer.setContentProvider(dataProvider);
        treeViewer.setLabelProvider(dataProvider);
    }
}
