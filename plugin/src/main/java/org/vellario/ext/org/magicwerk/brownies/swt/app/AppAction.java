package org.vellario.ext.org.magicwerk.brownies.swt.app;

import java.lang.reflect.Executable;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTools;
import org.vellario.ext.org.magicwerk.brownies.swt.command.ICommand;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIMethod;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Base class for actions of an application.
 * 
 * Automatically sets ID of action.
 * 
 */
public abstract class AppAction extends Action {

    @SuppressWarnings("hiding")
    private static Logger LOG = LoggerFactory.getLogger(AppAction.class);

    /**
     * The logger is static, so replacing it affects every AppAction instance.
     */
    static void setLogger(Logger logger) {
        LOG = logger;
    }

    /**
     * Construct action using the class name as ID.
     */
    public AppAction() {
        // The ID is also the method name that run() looks up on App and AppWindow, so a @UIMethod
        // there must be named exactly like this class's name.
        setId(getClassName());
    }

    /**
     * Construct action with specified ID.
     * 
     * @param resId resource ID to load messages from resource file
     */
    public AppAction(String resId) {
        // The same ID rule applies: run() dispatches to an App or AppWindow method with exactly
        // this name.
        setId(resId);
    }

    public App getApp() {
        return App.getInstance();
    }

    // -------------------------------------------------------------------------
    // Resources
    // -------------------------------------------------------------------------

    /**
     * Set action text from resource bundle
     * 
     * @param msg resource key
     */
    public void setResText(String msg) {
        setText(AppMessages.getMessage(msg));
    }

    /**
     * Set action tool tip text from resource bundle
     * 
     * @param msg resource key
     */
    public void setResToolTipText(String msg) {
        setToolTipText(AppMessages.getMessage(msg));
    }
    
    /**
     * Set action image descriptor
     * 
     * @param file name of resource file
     */    
    public void setResImageDescriptor(String file) {
        // getResource resolves the path relative to the package of the concrete subclass, not of
        // AppAction.
        setImageDescriptor(ImageDescriptor.createFromURL(this.getClass().getResource("resources/" + file)));
    }
    
    /**
     * Set action disabled image descriptor
     * 
     * @param file name of resource file
     */
    public void setResDisabledImageDescriptor(String file) {
        setDisabledImageDescriptor(ImageDescriptor.createFromURL(this.getClass().getResource("resources/" + file)));
    }

    // -------------------------------------------------------------------------
    // Running
    // -------------------------------------------------------------------------

    /**
     * Return method with name returned by getId() if it is annotated with @UIMethod, otherwise null.
     */
    private Executable getUIMethod(Class<?> clazz) {
        // Methods are matched by name only. A method with that name but without @UIMethod is
        // treated as not found.
        Executable method = ReflectTools.getAnyMethod(clazz, getId());
        if (method == null)
            return null;

        UIMethod uim = method.getAnnotation(UIMethod.class);
        if (uim == null)
            return null;

        return method;
    }

    /**
     * The run method will be called if the user makes some action in an action element.
     */
    @Override
    public void run() {
        // While the UI is blocked, the action beeps and is neither logged nor run.
        if (getApp().isBlockedUI()) {
            getApp().getShell().getDisplay().beep();
            return;
        }
        log();

        // The dispatch order is an App method, then an AppWindow method, then doRun(). The first
        // method found wins, and the later ones are not tried even if its call fails.
        boolean done = false;

        // If App has an ICommand method of corresponsing name, invoke it
        if (!done) {
            App app = App.getInstance();
            Executable method = getUIMethod(app.getClass());
            if (method != null) {
                done = true;
                try {
                    // The method must return an ICommand or null, where null means there is
                    // nothing to execute. Any other return value fails the cast and is logged
                    // below.
                    ICommand cmd = (ICommand) ReflectTools.invokeMethod(method, app);
                    if (cmd != null)
                        this.getApp().getController().execute(cmd);
                } catch (Throwable t) {
                    // Errors are logged and not rethrown to the caller of run().
                    LOG.error("Unexpected error occured in action " + this.getFullClassName(), t);
                }
            }
        }

        // If AppWindow has an ICommand method of corresponsing name, invoke it
        if (!done) {
            AppWindow win = App.getInstance().getWindow();
            Executable method = getUIMethod(win.getClass());
            if (method != null) {
                done = true;
                try {
                    ICommand cmd = (ICommand) ReflectTools.invokeMethod(method, win);
                    if (cmd != null)
                        this.getApp().getController().execute(cmd);
                } catch (Throwable t) {
                    LOG.error("Unexpected error occured in action " + this.getFullClassName(), t);
                }
            }
        }

        // Otherwise run doRun(), logging a warning if it is not overridden
        if (!done) {
            // doRun is declared in AppAction, so the lookup finds at least that declaration. If
            // the declaring class is still AppAction, no subclass overrode it.
            Executable method = ReflectTools.getAnyMethod(this.getClass(), "doRun");
            if (method.getDeclaringClass() == AppAction.class)
                LOG.warn("No @UIMethod found and doRun() not overridden for action: " + this);

            try {
                doRun();
            } catch (Throwable t) {
                LOG.error("Unexpected error occured in action " + this.getFullClassName(), t);
            }
        }
    }

    /**
     * Actual action code which must be implemented for each action.
     * 
     */
    protected void doRun() throws Exception {
        // nothing to do
    }

    private String getClassName() {
        // The simple name, as run() looks for a method of this name
        return this.getClass().getSimpleName();
    }

    private String getFullClassName() {
        return this.getClass().getName();
    }

    // -------------------------------------------------------------------------
    // Misc
    // -------------------------------------------------------------------------

    /**
     * Text to be logged when action is run.
     */
    private String logText;

    public void log() {
        String msg;
        // A set log text replaces the default "Action <text>" message. Without menu text, the
        // default falls back to getFullClassName().
        if (logText != null)
            msg = logText;
        else {
            String text = getText();
            if (text == null)
                text = getFullClassName();
            msg = "Action " + text;
        }
        LOG.info(msg);
    }

    /**
     * Return log text.
     * 
     * @return log text
     */
    public String getLogText() {
        return logText;
    }

    /**
     * Set log text. Log text will be output when action is run.
     * 
     * @param logText log text
     */
    public void setLogText(String logText) {
        this.logText = logText;
    }

    /**
     * Called by updateMenusBeforeShown each time the containing menu is about to show. Subclasses
     * can override it to refresh their state.
     */
    public void update() {
    	// nothing to do
    }
    
    /**
     * Update all actions of menu items in specified menu before the menu is shown.
     * 
     * @param menu menu to process
     */
    static public void updateMenusBeforeShown(MenuManager menu) {
        // Every top-level item must be a MenuManager, otherwise the cast throws
        // ClassCastException. Each call adds another listener, so calling this twice updates the
        // actions twice per show.
        IContributionItem[] items = menu.getItems();
        for (IContributionItem item : items) {
            MenuManager submenu = (MenuManager) item;
            submenu.addMenuListener(new IMenuListener() {
                @Override
                public void menuAboutToShow(IMenuManager manager) {
                    IContributionItem[] items = manager.getItems();
                    for (IContributionItem item : items) {
                        // Separators are skipped. Every other submenu entry must be an
                        // ActionContributionItem, otherwise the cast fails.
                        if (item instanceof Separator)
                            continue;
                        ActionContributionItem actionItem = (ActionContributionItem) item;
                        Action action = (Action) actionItem.getAction();
                        if (action instanceof AppAction) {
                            ((AppAction) action).update();
                        }
                    }
                }
            });
        }
    }

}
