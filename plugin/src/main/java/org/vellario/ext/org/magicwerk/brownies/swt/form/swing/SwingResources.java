/*
 * Loads the ok and error icons once, when the class is first used, from the running App's resource
 * images.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swing;

import javax.swing.ImageIcon;

import org.vellario.ext.org.magicwerk.brownies.swt.app.App;

public class SwingResources {

	public static ImageIcon errImage;
	public static ImageIcon okImage;

	static {
		errImage = new ImageIcon(App.getInstance().getResourceImage("err.png"));
		okImage = new ImageIcon(App.getInstance().getResourceImage("ok.png"));
	}

}
