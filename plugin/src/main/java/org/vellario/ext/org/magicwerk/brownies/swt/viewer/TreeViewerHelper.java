/*
 * Normalizes SWT tree events into element callbacks, using the same click, hover and popup-menu
 * rules as the event handler, and adds onKey for every key press. It also builds columns from a
 * TreeDataProvider, with a header menu whose check items hide or show columns and a sorter on each
 * column. It can keep a single column sized to the tree and move tree nodes by drag and drop. The
 * constructor installs tableMenu. headerMenu is created only in setProviders, and the menu-detect
 * listener swaps the tree's menu between the two on every menu request, depending on whether the
 * pointer lies in the header band.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.viewer;

import java.util.List;

import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.vellario.ext.org.magicwerk.brownies.swt.TreeTools;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Poor man's way of normalizing TreeViewer events to specific elements (not depending on actual cursor position)
 * and more.
 */
public class TreeViewerHelper<T> {

    private static Logger LOG = LoggerFactory.getLogger(TreeViewerHelper.class);

    // If true, when right clicking menu is shown but selection (element) is not changed
    private boolean menuSelectTemporary = true;
    // If true, an onClick is issued when the selection changes without a mouse click
    private boolean selectOnMove = false;
    // If true, an onClick is issued when enter key is pressed
    private boolean clickOnEnter = true;
    // If true, menu is only displayed when an event occurs on a row
    private boolean showMenuOnlyOnSelection = true;
    private TreeViewer treeViewer;
    private Tree tree;

    private boolean mouseDown;
    private boolean showMenu;
    /**
     * Whether the last press hit a row; in this class it gates capturing menuSelection in
     * menuAboutToShow.
     */
    private boolean mouseDownOnTree;
    private Object currSelection = null;
    /**
     * First element of the current or restored selection; null on an empty selection. Passed to
     * every callback.
     */
    private T selectedElement = null;
    private Object oldSelection = null;
    /**
     * Set only while a menu opened by a right-click on a row is showing; cleared when it hides.
     */
    private Object menuSelection = null;
    private TreeTools.Cell currCell = null;

    /**
     * Create new helper for TreeViewer.
     * 
     * @param treeViewer tree viewer to use
     */
    public TreeViewerHelper(TreeViewer treeViewer) {
        this.treeViewer = treeViewer;
        this.tree = treeViewer.getTree();
        init();
    }

    public Object getSelectedElement() {
        return this.selectedElement;
    }

    public void onOver(T item) {
    }

    public void onHover(T item) {
    }

    public void onClick(T selection) {
    }

    public void onDoubleClick(T selection) {
    }

    public void onMenu(T selection, IMenuManager menu) {
    }

    /**
     * Called for every key press, including Enter, before the Enter click is issued.
     */
    public void onKey(T selection, KeyEvent event) {
    }

    // ---------------------------------------------------

    void init() {

        this.tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Runs before the Enter check, so a subclass sees Enter here first and the onClick
                // follows.
                onKey(selectedElement, e);
                if (e.character == '\r' && clickOnEnter) {
                    onClick(selectedElement);
                }
            }
        });
        this.tree.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                currSelection = treeViewer.getSelection();
                selectedElement = (T) ((IStructuredSelection) currSelection).getFirstElement();
                LOG.debug("widgetSelected");
                // Right press: no click while menuSelectTemporary holds. Left press: click.
                // Keyboard move: click only if selectOnMove.
                boolean click;
                if (showMenu) {
                    if (menuSelectTemporary) {
                        click = false;
                    } else {
                        click = true;
                    }
                } else {
                    if (mouseDown) {
                        click = true;
                    } else if (selectOnMove) {
                        click = true;
                    } else {
                        click = false;
                    }
                }
                if (click) {
                    if (selectedElement != null) {
                        onClick(selectedElement);
                    }
                }
            }
        });

        this.tree.addMouseMoveListener(new MouseMoveListener() {
            @Override
            public void mouseMove(MouseEvent e) {
                TreeTools.Cell cell = TreeTools.getCell(tree, new Point(e.x, e.y));
                // The equals check makes onOver fire once per cell change rather than once per
                // movement event.
                if (cell != null && !cell.equals(currCell)) {
                    T item = (T) cell.item.getData();
                    onOver(item);
                    currCell = cell;
                }
            }
        });

        this.tree.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseHover(MouseEvent e) {
                TreeTools.Cell cell = TreeTools.getCell(tree, new Point(e.x, e.y));
                if (cell != null) {
                    T item = (T) cell.item.getData();
                    onHover(item);
                }
            }
            @Override
            public void mouseEnter(MouseEvent e) {
                TreeTools.Cell cell = TreeTools.getCell(tree, new Point(e.x, e.y));
                if (cell != null && !cell.equals(currCell)) {
                    T item = (T) cell.item.getData();
                    onOver(item);
                    currCell = cell;
                }
            }
            @Override
            public void mouseExit(MouseEvent e) {
                // Clearing it lets the same cell be reported again after the pointer leaves and
                // re-enters.
                currCell = null;
            }
        });

        this.tree.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                mouseDown = true;
                TreeItem item = tree.getItem(new Point(e.x, e.y));
                mouseDownOnTree = item != null;
                // Mouse selection: selection and menu invocation (button 3 is the right mouse button)
                showMenu = e.button == 3;
                LOG.debug("mouseDown: {}, showMenu: {}", item, showMenu);
                if (showMenu) {
                    // Saved so the element selected before the right-click can be restored when
                    // the menu hides.
                    oldSelection = selectedElement;
                }
            }
            public void mouseUp(MouseEvent e) {
                LOG.debug("mouseUp");
                mouseDown = false;
            }
            public void mouseDoubleClick(MouseEvent e) {
                LOG.debug("mouseDoubeClick");
                if (selectedElement != null) {
                    onDoubleClick(selectedElement);
                }
            }
        });

        MenuManager menuManager = new MenuManager("#PopUpMenu");
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(new IMenuListener2() {
            public void menuAboutToShow(IMenuManager manager) {
                // Captured when the menu is about to show; by then the right-click's own selection
                // event has updated the viewer selection.
                if (showMenu && mouseDownOnTree) {
                    menuSelection = treeViewer.getSelection();
                    selectedElement = (T) ((IStructuredSelection) menuSelection).getFirstElement();
                }
                LOG.debug("menuAboutToShow " + menuSelection);
                // A menu opened by keyboard or on empty space leaves menuSelection null and gets
                // no entries while showMenuOnlyOnSelection holds.
                if (!showMenuOnlyOnSelection || menuSelection != null) {
                    onMenu(selectedElement, manager);
                }
            }
            public void menuAboutToHide(IMenuManager manager) {
                 LOG.debug("menuAboutToHide");
                // Restoring the old selection makes a right click leave the selection as it was;
                // setSelection sends no widget event, so the element is restored here too.
                // showMenu and menuSelection are then cleared so later selections and menus count
                // normally.
                if (menuSelectTemporary && oldSelection != null) {
                    treeViewer.setSelection(new StructuredSelection(oldSelection), true);
                    selectedElement = (T) oldSelection;
                    oldSelection = null;
                }
                showMenu = false;
                menuSelection = null;
            }
        });
        tableMenu = menuManager.createContextMenu(tree);
        tree.addMenuDetectListener(new MenuDetectListener() {
            @Override
            public void menuDetected(MenuDetectEvent event) {
                // Maps display coordinates to tree coordinates. The pointer counts as in the
                // header when its y lies in [clientArea.y, clientArea.y + headerHeight).
                Point pt = Display.getCurrent().map(null, tree, new Point(event.x, event.y));
                Rectangle clientArea = tree.getClientArea();
                boolean header = (clientArea.y <= pt.y) && (pt.y < (clientArea.y + tree.getHeaderHeight()));
                LOG.debug("menuDetected: header={}", header);
                // The tree's menu is replaced before SWT shows it, so one right-click shows column
                // toggles on the header and element actions on the rows.
                tree.setMenu(header ? headerMenu : tableMenu);
            }
        });
    }

    // -----------------------------------

    public void setProviders(TreeDataProvider dataProvider) {
        // The data provider serves as content provider; each column gets its own label provider
        // below.
        treeViewer.setContentProvider(dataProvider);
        
        headerMenu = new Menu(treeViewer.getTree().getParent());
        // Each pass creates one column, one header-menu check item and one sorter, all for column
        // i.
        for (int i = 0; i < dataProvider.getNumColumns(); i++) {
            final ColumnDesc<Object> colDesc = (ColumnDesc<Object>) dataProvider.getColumnDesc(i);
            TreeViewerColumn column = new TreeViewerColumn(treeViewer, colDesc.getStyle());
            final TreeColumn col = column.getColumn();
            col.setText(colDesc.getTitle());
            col.setWidth(colDesc.getWidth());
            col.setMoveable(true);
            col.setResizable(true);

            final MenuItem itemName = new MenuItem(headerMenu, SWT.CHECK);
            itemName.setText(col.getText());
            // Starts checked, since the column was just made resizable.
            itemName.setSelection(col.getResizable());

            itemName.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    // Checking a column shows it at 150 pixels; unchecking gives it width 0 and
                    // locks resizing, so the user cannot drag it back open.
                    if (itemName.getSelection()) {
                        col.setWidth(150);
                        col.setResizable(true);
                    } else {
                        col.setWidth(0);
                        col.setResizable(false);
                    }
                }
            });

            column.setLabelProvider(new ColumnLabelProvider() {
                // Evaluated when this provider is built, right after the column was added. For the
                // third column the count is 3, so index is 2, matching i.
                int index = treeViewer.getTree().getColumnCount() - 1;
                @Override
                public String getText(Object element) {
                    return dataProvider.getColumnText(element, index);
                }

                @Override
                public Image getImage(Object element) {
                    return dataProvider.getColumnImage(element, index);
                }

                @Override
                public Color getForeground(Object element) {
                    return dataProvider.getColumnForeground(element, index);
                }

                @Override
                public Color getBackground(Object element) {
                    return dataProvider.getColumnBackground(element, index);
                }
            });
            
            // The sorter is created for its effect on the column; no reference to it is kept here.
            new ColumnViewerSorter(treeViewer, column) {
                // Same derivation as the label provider: the column count minus one equals this
                // column's position at creation.
                int index = treeViewer.getTree().getColumnCount() - 1;
                @Override
                protected int doCompare(Viewer viewer, Object e1, Object e2) {
                    Object v1 = dataProvider.getColumnValue(e1, index);
                    Object v2 = dataProvider.getColumnValue(e2, index);
                    // Values are compared by the comparator of the column's declared type, not by
                    // the displayed text.
                    return colDesc.getType().getComparator().compare(v1, v2);
                }
            };            
        }
        
        // Input is set last, so all columns and providers exist before the viewer first fills the
        // tree.
        treeViewer.setInput(dataProvider.getInput());
    }

    // -----------------------------------

    private Menu headerMenu;

    /**
     * Popup menu for rows, created in init; the menu-detect listener swaps it with headerMenu.
     */
    private Menu tableMenu;

    /**
     * Set while the listener changes the column width, so resize events caused by that change are
     * ignored.
     */
    private boolean resizeOngoing;

    /**
     * Setup a TreeViewer with one column.
     * Any resize of the TreeViewer will resize single column to current width.
     *
     * @param margin width margin for single column
     */
    public void useSingleColumn(final int margin) {
        // Guard against resize events triggered by the column resize itself
        tree.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent event) {
                if (!resizeOngoing) {
                    resizeOngoing = true;
                    // With a client width of 400 and a margin of 20, column 0 becomes 380 pixels
                    // wide.
                    tree.getColumn(0).setWidth(tree.getClientArea().width - margin);
                    resizeOngoing = false;
                }
            }
        });
    }

    /**
     * Add support for drag and drop. 
     */
    public void addDndSupport() {
        // The dragged selection travels in the local selection transfer, not in serialized data.
        Transfer[] transferTypes = new Transfer[] {LocalSelectionTransfer.getTransfer()};

        // Only moves are offered, for both drag and drop.
        treeViewer.addDragSupport(DND.DROP_MOVE, transferTypes, new MyDragListener(treeViewer));
        treeViewer.addDropSupport(DND.DROP_MOVE, transferTypes, new MyDropListener(treeViewer));        
    }

    static class MyDragListener implements DragSourceListener {

        TreeViewer viewer;

        public MyDragListener(TreeViewer viewer) {
            this.viewer = viewer;
        }
        @Override
        public void dragFinished(DragSourceEvent event) {
            LOG.debug("Finshed Drag");
        }

        @Override
        public void dragSetData(DragSourceEvent event) {
            // Publishes the viewer's current selection; performDrop reads it back from the same
            // transfer.
            IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
            LocalSelectionTransfer.getTransfer().setSelection(selection);
        }

        @Override
        public void dragStart(DragSourceEvent event) {
            LOG.debug("Start Drag");
        }
    }

    static class MyDropListener extends ViewerDropAdapter {

        TreeViewer viewer;

        public MyDropListener(TreeViewer viewer) {
            super(viewer);
            this.viewer = viewer;
        }
        @Override
        public boolean performDrop(Object data) {
            // Drop targets are taken to be brownies Tree nodes; null when dropping outside any
            // row.
            org.vellario.ext.org.magicwerk.brownies.core.collections.Tree<Object> target = (org.vellario.ext.org.magicwerk.brownies.core.collections.Tree<Object>) getCurrentTarget();            
            if (target == null) return false;

            LOG.debug("performDrop on " + getCurrentTarget() + " " + getCurrentLocation());
            // Read before any detaching, so it is the target's parent at drop time.
            org.vellario.ext.org.magicwerk.brownies.core.collections.Tree<Object> parent = target.getParent();
            ISelection sel = LocalSelectionTransfer.getTransfer().getSelection();
            IStructuredSelection selection = (IStructuredSelection)sel;
            // The dragged elements are taken to be brownies Tree nodes too.
            List<org.vellario.ext.org.magicwerk.brownies.core.collections.Tree<Object>> list = selection.toList();
            // A node is not dropped onto itself or into its own subtree
            for (org.vellario.ext.org.magicwerk.brownies.core.collections.Tree<Object> node = target; node != null; node = node.getParent()) {
                if (list.contains(node)) return false;
            }
            
            for (org.vellario.ext.org.magicwerk.brownies.core.collections.Tree<Object> obj: list) {
                // All nodes are detached before insertion, so indexOfNode below sees positions
                // without the moved nodes.
                obj.detach();
            }
            
            if (getCurrentLocation() == LOCATION_ON && target.isBranch() ) {
                // Drop as first of all children
                for (int i = 0; i < list.size(); i++) {
                    org.vellario.ext.org.magicwerk.brownies.core.collections.Tree<Object> obj = list.get(i);
                    // Dragged nodes become the first children in selection order, at indexes 0, 1
                    // and so on.
                    target.addNode(i, obj);
                }
            } else {
                // Insert in parent at specified location
                int dropIndex = parent.indexOfNode(target);
                if (getCurrentLocation() == LOCATION_AFTER)
                    dropIndex++;
                
                for (int i = 0; i < list.size(); i++) {
                    org.vellario.ext.org.magicwerk.brownies.core.collections.Tree<Object> obj = list.get(i);
                    parent.addNode(dropIndex + i, obj);
                }
            }
            // The tree model was changed directly, so the viewer must be refreshed to show the
            // move.
            viewer.refresh();
            LOG.debug("dropped: " + list);
            return true;
        }

        @Override
        public boolean validateDrop(Object target, int operation, TransferData transferType) {
            // Every drop is accepted here; performDrop rejects a null target and a target in a
            // dragged node's own subtree.
            return true;
        }
    }    
}
