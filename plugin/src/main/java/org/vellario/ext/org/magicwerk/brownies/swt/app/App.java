package org.vellario.ext.org.magicwerk.brownies.swt.app;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.vellario.ext.org.magicwerk.brownies.swt.ImageTools;
import org.vellario.ext.org.magicwerk.brownies.swt.command.Controller;

/**
 * The application: it holds the display, the active window, the controller executing commands, name, title and
 * icon, and the window bounds kept while it runs.
 * <p>
 * There is one instance: creating an App makes it the instance returned by {@link #getInstance()}. Applications
 * subclass App to offer methods annotated with UIMethod to their actions.
 * <p>
 * Messages are read from the application's resources.properties (see {@link AppMessages}); keys it lacks are
 * read from App's own resources.properties. Resource images are loaded from App's resources directory.
 */
public class App {

	private static App instance;

	private final Display display;
	private final Controller controller = new Controller();
	private final AppSettings settings = new AppSettings();
	private final Map<String, Image> images = new HashMap<>();

	private String name;
	private String title;
	private Image icon;
	private AppWindow activeWindow;
	private Shell defaultShell;

	/**
	 * Create application on the current thread's display (or the default display) and make it the instance.
	 */
	public App() {
		Display current = Display.getCurrent();
		display = (current != null) ? current : Display.getDefault();
		instance = this;
	}

	public static App getInstance() {
		return instance;
	}

	public static boolean hasInstance() {
		return instance != null;
	}

	public Display getDisplay() {
		return display;
	}

	/**
	 * Return shell of the active window. Without an open active window, a hidden shell serves as parent.
	 *
	 * @return shell
	 */
	public Shell getShell() {
		if (activeWindow != null && activeWindow.getShell() != null && !activeWindow.getShell().isDisposed()) {
			return activeWindow.getShell();
		}
		if (defaultShell == null || defaultShell.isDisposed()) {
			defaultShell = new Shell(display);
		}
		return defaultShell;
	}

	public Controller getController() {
		return controller;
	}

	public AppWindow getWindow() {
		return activeWindow;
	}

	public void setActiveWindow(AppWindow window) {
		this.activeWindow = window;
	}

	/**
	 * Close window if it allows it. Its bounds are kept under its id and restored when a window with this id
	 * opens again.
	 *
	 * @param window window to close
	 */
	public void close(AppWindow window) {
		if (!window.mayClose()) {
			return;
		}
		Shell shell = window.getShell();
		if (window.getId() != null && shell != null && !shell.isDisposed()) {
			settings.setWindowBounds(window.getId(), shell.getBounds());
		}
		window.close();
		if (activeWindow == window) {
			activeWindow = null;
		}
	}

	/**
	 * @param id window id
	 * @return bounds kept for the window, null if none
	 */
	public Rectangle getWindowBounds(String id) {
		return settings.getWindowBounds(id);
	}

	/**
	 * While the UI is blocked, actions beep instead of running; nothing here blocks it.
	 */
	public boolean isBlockedUI() {
		return false;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Image getIcon() {
		return icon;
	}

	/**
	 * Set icon to resource image.
	 *
	 * @param file name of image in App's resources
	 */
	public void setIcon(String file) {
		this.icon = loadResourceImage(file);
	}

	/**
	 * Return message for key from the application's messages, or else from App's own.
	 *
	 * @param key key
	 * @return message, "&lt;key&gt;" if there is none
	 */
	public String getMessage(String key) {
		String msg = AppMessages.findMessage(key);
		if (msg == null || msg.equals("<" + key + ">")) {
			try {
				msg = ResourceBundle.getBundle(App.class.getPackageName() + ".resources.resources").getString(key);
			} catch (MissingResourceException e) {
				msg = AppMessages.getMessage(key);
			}
		}
		return msg;
	}

	/**
	 * Show error message in a modal dialog.
	 *
	 * @param text message
	 */
	public void showErrorText(String text) {
		MessageDialog.openError(getShell(), (title != null) ? title : "Error", text);
	}

	/**
	 * Return URL of resource image.
	 *
	 * @param file path of image relative to App's resources directory
	 * @return URL, null if there is no such image
	 */
	public URL getResourceImage(String file) {
		return App.class.getClassLoader().getResource(getResourcePath(file));
	}

	/**
	 * Load resource image. Each image is loaded once and lives as long as the display.
	 *
	 * @param file path of image relative to App's resources directory
	 * @return image
	 */
	public Image loadResourceImage(String file) {
		return images.computeIfAbsent(file, f -> ImageTools.loadImage(App.class, "resources/" + f));
	}

	static String getResourcePath(String file) {
		String path = App.class.getPackageName().replace('.', '/') + "/resources/" + file;
		return URI.create(path).normalize().getPath();
	}
}
