/*
 * Declares an empty class with no fields or methods.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.app;

public class AppUtils
{
}
