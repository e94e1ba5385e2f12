package org.vellario.ext.org.magicwerk.brownies.swt.app;

import org.eclipse.jface.window.Window;
import org.vellario.ext.org.magicwerk.brownies.core.values.ObjectRecord;

/**
 * Allows to display a modal dialog for an ObjectRecord.
 */
public class ArgDialog
{
    /**
     * show is read-only. With edit, values are written back into options only when the dialog
     * closes with OK.
     */
    public static boolean show(ObjectRecord options) {
        return doShow(options, true);
    }

    public static boolean edit(ObjectRecord options) {
        return doShow(options, false);
    }

    private static boolean doShow(ObjectRecord options, boolean readOnly) {
        // Create App if none is available
        if (!App.hasInstance()) {
            new App();
        }

        BeanDialog dialog = new BeanDialog(null) //
                .setObjectRecord(options).setReadOnly(readOnly);
        // Returns true only when the dialog closes with OK.
        return dialog.open() == Window.OK;
    }

}
