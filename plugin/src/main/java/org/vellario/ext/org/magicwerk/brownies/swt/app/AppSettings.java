/*
 * Maps window ids to bounds in an in-memory HashMap. Lookup of an unknown id gives null, and
 * setting an id again replaces its earlier bounds.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.app;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Rectangle;

public class AppSettings
{
    private Map<String, Rectangle> windowBounds = new HashMap<String, Rectangle>();

    public Rectangle getWindowBounds(String id) {
        return windowBounds.get(id);
    }

    public void setWindowBounds(String id, Rectangle windowBounds) {
        this.windowBounds.put(id, windowBounds);
    }
}
