package org.vellario.ext.org.magicwerk.brownies.swt.app;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.vellario.ext.org.magicwerk.brownies.core.concurrent.ThreadTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTools;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

public class AppMessages
{
    private static Logger logger = LoggerFactory.getLogger(AppMessages.class.getName());

    private static ResourceBundle resourceBundle;

    /**
     * Loads the bundle first, so a second call throws. Each public field of cls is set to the
     * message keyed by the field's name, or "<name>" if missing.
     */
    public static void loadMessages(Class<?> cls) {
        loadResourceBundle();

        Field[] fields = cls.getFields();
        for (Field field : fields) {
            String key = field.getName();
            String msg = getMessage(key);
            ReflectTools.setAnyBeanValue(cls, key, msg);
        }
    }

    public static void loadResourceBundle() {
        // The bundle may be loaded only once; any later call throws.
        if (resourceBundle != null) {
            throw new IllegalArgumentException("Messages already initialized");
        }

        // The base name comes from the main class's package, e.g. "a.b" gives
        // "a.b/resources/resources".
        String classPath = ReflectTools.getPackageName(ThreadTools.getMainClass());
        resourceBundle = ResourceBundle.getBundle(classPath + "/resources/resources");
	  	  
        // These keys are optional; an absent entry leaves the App value unchanged.
        String appName = findMessage("app.name");
        if (appName != null) {
            App.getInstance().setName(appName);
        }
        
        String appTitle = findMessage("app.title");
        if (appTitle != null) {
            App.getInstance().setTitle(appTitle);
        }
        
        String appIcon = findMessage("app.icon");
        if (appIcon != null) {
            App.getInstance().setIcon(appIcon);
        }
    }
    
    /**
     * Never returns null: a missing bundle or key yields "<key>" and logs a warning.
     */
    public static String getMessage(String key) {
		  if (resourceBundle == null) {
			  logger.warn("Messages have not been initialized");
			  return "<" + key + ">";
		  }

		  try {
			  return resourceBundle.getString(key);
		  } catch (MissingResourceException e) {
			    logger.warn("Can't find resource for key " + key);
			    return "<" + key + ">";
		  }
    }

    public static String getMessage(String key, Object... args) {
        return MessageFormat.format(getMessage(key), args);
    }

    /**
     * Returns null for a missing key, but "<key>" if no bundle is loaded yet.
     */
    public static String findMessage(String key) {
        if (resourceBundle == null) {
            logger.warn("Messages have not been initialized");
            return "<" + key + ">";
        }

        try {
            return resourceBundle.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

}
