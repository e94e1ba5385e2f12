/*
 * Turns raw SWT events on a tree into element-level callbacks. Selection changes, the Enter key,
 * mouse presses, pointer motion and the context menu become calls to onClick, onDoubleClick,
 * onOver, onHover and onMenu; subclasses override these, since all are empty here. The listeners
 * share mutable state. mouseDown and showMenu are set on a mouse press and read by the selection
 * listener to decide whether a selection counts as a click. oldSelection, menuSelection and
 * selectedElement carry the element across a right-click until the popup menu hides. init runs
 * once from the constructor, registers every listener and installs the popup menu.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.viewer;

import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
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
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.vellario.ext.org.magicwerk.brownies.swt.TreeTools;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Poor man's way of normalizing TreeViewer events to specific elements (not depending on actual cursor position).
 */
public class TreeViewerEventHandler<T> {

    private static Logger LOG = LoggerFactory.getLogger(TreeViewerEventHandler.class);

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

    /**
     * True between a press and its release; lets the selection listener tell a mouse selection
     * from keyboard navigation.
     */
    private boolean mouseDown;
    /**
     * True from a right-button press until the popup menu hides, so selections made in between are
     * judged as menu selections.
     */
    private boolean showMenu;
    /**
     * Whether the last press hit a row; menuSelection is only captured when it did.
     */
    private boolean mouseDownOnTree;
    private Object currSelection = null;
    /**
     * First element of the current selection, or the element restored after a menu closes; null on
     * an empty selection. Every click and menu callback receives this value.
     */
    private T selectedElement = null;
    /**
     * Element selected before a right-button press, kept so it can be put back when the menu
     * hides.
     */
    private Object oldSelection = null;
    /**
     * Non-null only between a right-click on a row and the menu hiding; with
     * showMenuOnlyOnSelection it decides whether onMenu runs.
     */
    private Object menuSelection = null;
    /**
     * Cell last reported through onOver; cleared on exit so re-entering the same cell reports it
     * again.
     */
    private TreeTools.Cell currCell = null;

    /**
     * Create new helper for TreeViewer.
     * 
     * @param treeViewer tree viewer to use
     */
    public TreeViewerEventHandler(TreeViewer treeViewer) {
        this.treeViewer = treeViewer;
        this.tree = treeViewer.getTree();
        init();
    }

    /**
     * Returns the element as Object; null when nothing is selected.
     */
    public Object getSelectedElement() {
        return this.selectedElement;
    }

    /**
     * Called when the pointer reaches a cell other than the last one reported, with that row's
     * data.
     */
    public void onOver(T item) {
    }

    /**
     * Called on every SWT hover event over a cell, even a repeat on the same cell.
     */
    public void onHover(T item) {
    }

    public void onClick(T selection) {
    }

    public void onDoubleClick(T selection) {
    }

    /**
     * The menu is emptied before each showing, so contributions must be added again on every call.
     */
    public void onMenu(T selection, IMenuManager menu) {
    }

    // ---------------------------------------------------

    void init() {

        this.tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter reports the current element even when it is null, unlike the mouse paths,
                // which check for null first.
                if (e.character == '\r' && clickOnEnter) {
                    onClick(selectedElement);
                }
            }
        });
        this.tree.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                currSelection = treeViewer.getSelection();
                // Only the first element counts; with a multi-selection the rest are ignored by
                // every callback.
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
                        // An empty selection never produces a click.
                        if (selectedElement != null) {
                            onClick(selectedElement);
                        }
                    }
            }
        });

        this.tree.addMenuDetectListener(new MenuDetectListener() {
            @Override
            public void menuDetected(MenuDetectEvent e) {
                LOG.debug("menuDetected");
                // Captured only for a right-click on a row; a right-click on empty space leaves
                // menuSelection null, so onMenu is skipped.
                if (showMenu && mouseDownOnTree) {
                    menuSelection = treeViewer.getSelection();
                    selectedElement = (T) ((IStructuredSelection) menuSelection).getFirstElement();
                }
            }
        });

        this.tree.addMouseMoveListener(new MouseMoveListener() {
            @Override
            public void mouseMove(MouseEvent e) {
                TreeTools.Cell cell = TreeTools.getCell(tree, new Point(e.x, e.y));
                // The equals check makes onOver fire once per cell change rather than on every
                // pixel of movement.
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
                currCell = null;
            }
        });

        this.tree.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                mouseDown = true;
                TreeItem item = tree.getItem(new Point(e.x, e.y));
                // getItem returns null below the last row or in empty space.
                mouseDownOnTree = item != null;
                LOG.debug("mouseDown: {}", item);
                // Mouse selection: selection and menu invocation (button 3 is the right mouse button)
                showMenu = e.button == 3;
                if (showMenu) {
                    // Saved here so the element selected before the right-click can be restored
                    // when the menu hides.
                    oldSelection = selectedElement;
                }
            }
            public void mouseUp(MouseEvent e) {
                LOG.debug("mouseUp");
                mouseDown = false;
            }
            public void mouseDoubleClick(MouseEvent e) {
                LOG.debug("mouseDoubeClick");
                // Relies on the selection events of the same clicks having already updated
                // selectedElement.
                if (selectedElement != null) {
                    onDoubleClick(selectedElement);
                }
            }
        });

        MenuManager menuManager = new MenuManager("#PopUpMenu");
        // The menu is cleared before each showing and rebuilt through menuAboutToShow, so its
        // entries always match the current element.
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(new IMenuListener2() {
            public void menuAboutToShow(IMenuManager manager) {
                LOG.debug("menuAboutToShow " + menuSelection);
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
        // One menu serves the whole tree; which entries it shows is decided per showing by onMenu.
        Menu menu = menuManager.createContextMenu(tree);
        tree.setMenu(menu);
    }
}
