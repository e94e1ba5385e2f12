package org.vellario.ext.org.magicwerk.brownies.swt.app;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.vellario.ext.org.magicwerk.brownies.core.ThreadTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTools;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Provides access to messages stored in a resource file.
 * 
 * The following code demonstrates how this class is intended to be used:
 * 
 * <pre>
 * // Example
 * {@code
 * String text1 = AppMessages.getMessage("text1");
 * String text2 = AppMessages.getMessage("text2", args);
 * 
 * // Sample message class which "mirrors" the properties in the resource bundle
 * public class Messages { 
 *  	public static String text1;
 * 		public static String text2;
 * }
 * 
 * // Load messages into message class
 * AppMessages.loadMessages(Messages.class);
 * }
 * </pre>
 */
public class AppMessages {

    private static Logger logger = LoggerFactory.getLogger(AppMessages.class.getName());
    private static ResourceBundle resourceBundle;

    /**
     * Load messages of specified message class.
     * For every message X declared as a public String field in the class, the value will be loaded from the resource bundle and assigned to X.
     * 
     * @param cls message class
     */
    public static void loadMessages(Class<?> cls) {
        // Loads the bundle first, so this can run only once and throws if the bundle was already
        // loaded.
        loadResourceBundle();
        Field[] fields = cls.getFields();
        // Only public fields are filled. A key missing from the bundle sets the field to "<name>".
        for (Field field : fields) {
            String name = field.getName();
            String message = getMessage(name);
            ReflectTools.setAnyBeanValue(cls, name, message);
        }
    }

    public static void loadResourceBundle() {
        // Loading is one-shot: a second call throws instead of replacing the bundle.
        if (resourceBundle != null)
            throw new IllegalArgumentException("Messages already initialized");

        // Get package name of main class and append "/resources/resources"
        String classPath = ClassTools.getPackageName(ThreadTools.getMainClass());
        // If no bundle exists under this base name, getBundle throws MissingResourceException.
        resourceBundle = ResourceBundle.getBundle(classPath + "/resources/resources");

        // The app.* keys are optional. When one is absent, the corresponding App name, title or
        // icon is left unchanged.
        String name = findMessage("app.name");
        if (name != null) {
            App.getInstance().setName(name);
        }

        String title = findMessage("app.title");
        if (title != null) {
            App.getInstance().setTitle(title);
        }

        String icon = findMessage("app.icon");
        if (icon != null) {
            App.getInstance().setIcon(icon);
        }
    }

    /**
     * Get message with specified key.
     * 
     * @param key key
     * @return value of message
     */
    public static String getMessage(String key) {
        if (resourceBundle == null) {
            logger.warn("Messages have not been initialized");
            // A missing bundle or key never throws. The key in angle brackets, e.g. "<app.name>",
            // is returned instead.
            return "<" + key + ">";
        }
        try {
            return resourceBundle.getString(key);
        } catch (MissingResourceException e) {
            logger.warn("Can't find resource for key " + key);
            return "<" + key + ">";
        }
    }

    /**
     * Get formatted message with specified key.
     * 
     * @param pattern key of message used as pattern
     * @param args arguments for pattern
     * @return formatted value of message
     */
    public static String getMessage(String pattern, Object... args) {
        // The looked-up text is the MessageFormat pattern, e.g. "File {0}" with "a.txt" gives
        // "File a.txt". Quotes and braces in it follow MessageFormat rules.
        return MessageFormat.format(getMessage(pattern), args);
    }

    /**
     * Find message with specified key. If message is not available, return null.
     * 
     * @param key key
     * @return value of message
     */
    public static String findMessage(String key) {
        if (resourceBundle == null) {
            logger.warn("Messages have not been initialized");
            return null;
        }
        try {
            return resourceBundle.getString(key);
        } catch (MissingResourceException e) {
            // Unlike getMessage, a missing key yields null and logs no warning.
            return null;
        }
    }

}
