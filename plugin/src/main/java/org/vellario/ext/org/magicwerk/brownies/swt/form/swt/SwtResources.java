/*
 * Loads the error and success icons once, when the class is first used, through the application's
 * resource loader and shares them as static fields.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import org.eclipse.swt.graphics.Image;
import org.vellario.ext.org.magicwerk.brownies.swt.app.App;

public class SwtResources {
	public static Image errImage;
	public static Image okImage;

	static {
		errImage = App.getInstance().loadResourceImage("err.png");
		okImage = App.getInstance().loadResourceImage("ok.png");
	}
}
