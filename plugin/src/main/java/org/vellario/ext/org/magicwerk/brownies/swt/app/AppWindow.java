/*
 * Extends the JFace ApplicationWindow so that a window restores its bounds by id, reports
 * activation to the shared App, and tracks its bounds and iconified state. configureShell installs
 * listeners: on every move or resize they update shellBounds, and on iconify and deiconify they
 * update the iconified flag. On activation they mark this window active in App before calling the
 * onActivate hook. A close from the shell goes to App.close, while close() runs the onClose hook
 * before the JFace close. The id must be set before the shell exists, because initializeBounds
 * looks up stored bounds by it.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.app;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public class AppWindow extends ApplicationWindow
{
    private Shell defaultShell = null;
    private boolean isBlockedUI = false;
    private String title = null;
    private Image icon = null;

    private Class<?> messagesClass = null;

    private boolean iconified;
    private Rectangle shellBounds;

    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------

    private String id;

    public AppWindow() {
        super((Shell) null);
    }

    public AppWindow(Shell parentShell) {
        super(parentShell);
    }

    // ---------------------------------------------------------------------
    // Properties
    // ---------------------------------------------------------------------

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // The id is frozen once the shell exists, because initializeBounds has already used it
        // during creation.
        if (getShell() != null) {
            throw new IllegalArgumentException("Window already open");
        }
        this.id = id;
    }

    public App getApp() {
        return App.getInstance();
    }

    public boolean isIconified() {
        return iconified;
    }

    // ---------------------------------------------------------------------
    // Life Cycle
    // ---------------------------------------------------------------------

    @Override
    protected void initializeBounds() {
        // Bounds stored in App for this id replace the default JFace sizing. A null result falls
        // back to super.initializeBounds.
        Rectangle bounds = getApp().getWindowBounds(getId());
        if (bounds != null) {
            getShell().setBounds(bounds);
        } else {
            super.initializeBounds();
        }
    }

    @Override
    protected void configureShell(final Shell shell) {
        shell.addControlListener(new ControlListener() {
            @Override
            public void controlMoved(ControlEvent e) {
                // Captures the current bounds after each move or resize, so the field always holds
                // the latest known bounds.
                shellBounds = shell.getBounds();
                System.out.println("controlMoved " + shellBounds);
            }

            @Override
            public void controlResized(ControlEvent e) {
                shellBounds = shell.getBounds();
                System.out.println("controlResized " + shellBounds);
            }
        });

        shell.addShellListener(new ShellAdapter() {
            @Override
            public void shellActivated(ShellEvent e) {
                // App records this window as active before the hook runs, so onActivate can rely
                // on App already pointing here.
                getApp().setActiveWindow(AppWindow.this);
                onActivate();
            }

            @Override
            public void shellDeiconified(ShellEvent e) {
                iconified = false;
            }

            @Override
            public void shellIconified(ShellEvent e) {
                iconified = true;
            }
        });

        // App's title and icon are applied after super.configureShell so they take effect over
        // what it sets. A null title or icon leaves the shell as JFace configured it.
        super.configureShell(shell);

        String title = getApp().getTitle();
        if (title != null) {
            shell.setText(title);
        }

        Image icon = getApp().getIcon();
        if (icon != null) {
            shell.setImage(icon);
        }
    }

    /**
     * Empty hooks for subclasses. onActivate runs on each shell activation, and onClose runs at
     * the start of close().
     */
    public void onShow() {
    };

    public void onActivate() {
    };

    public void onClose() {
    };

    public void handleShellCloseEvent() {
        // The shell's close request is handed to App.close with this window instead of closing the
        // window here.
        getApp().close(this);
    }

    @Override
    public boolean close() {
        // onClose runs before super.close and regardless of whether that call returns false.
        onClose();
        return super.close();
    }

    /**
     * Answers true unconditionally; subclasses override it to answer differently.
     */
    public boolean mayClose() {
        return true;
    }

    // ---------------------------------------------------------------------
    // User Interface
    // ---------------------------------------------------------------------

    public void insertToolBarAction(int index, Action action) {
        // Only insert if action is not already present in toolbar
        ToolBarManager toolBarManager = getToolBarManager();
        // The action id is the lookup key, so inserting an action whose id is already present does
        // nothing. update(false) refreshes the toolbar without forcing every item to redraw.
        if (toolBarManager.find(action.getId()) == null) {
            toolBarManager.insert(index, new ActionContributionItem(action));
            toolBarManager.update(false);
        }
    }

    public void removeToolBarAction(Action action) {
        ToolBarManager toolBarManager = getToolBarManager();
        // Removal is by id, so an id that is not present leaves the toolbar unchanged.
        toolBarManager.remove(action.getId());
        toolBarManager.update(false);
    }
}
