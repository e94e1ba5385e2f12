/*
 * Caches four images in static fields. Each one is loaded on first request from the resources
 * folder beside this class and then reused.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.app;

import org.eclipse.swt.graphics.Image;
import org.vellario.ext.org.magicwerk.brownies.swt.ImageTools;

public class AppResources
{
    static Image addImage;
    static Image duplicateImage;
    static Image removeImage;
    static Image revertImage;

    public static void preload() {
    }

    static Image loadImage(String fname) {
        // ImageTools resolves the path against this class, so "revert.gif" becomes
        // "resources/revert.gif".
        return ImageTools.loadImage(AppResources.class, "resources/" + fname);
    }

    /**
     * Every caller gets the same Image instance and the null check never reloads it, so a caller
     * that disposes it breaks later users.
     */
    public static Image getAddImage() {
        if (addImage == null)
            addImage = loadImage("add.gif");
        return addImage;
    }

    public static Image getDuplicateImage() {
        if (duplicateImage == null)
            duplicateImage = loadImage("duplicate.gif");
        return duplicateImage;
    }

    public static Image getRemoveImage() {
        if (removeImage == null)
            removeImage = loadImage("remove.gif");
        return removeImage;
    }

    public static Image getRevertImage() {
        if (revertImage == null)
            revertImage = loadImage("revert.gif");
        return revertImage;
    }
    
}
