package org.vellario.ext.org.magicwerk.brownies.swt.form;

/**
 * Panel class.
 * Replacement for org.eclipse.swt.widgets.Composite.
 * 
 */
public class UIPanel {

}
