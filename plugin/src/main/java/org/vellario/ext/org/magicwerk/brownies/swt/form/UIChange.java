package org.vellario.ext.org.magicwerk.brownies.swt.form;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Handler method of a UI form which is called periodically to update the form (see {@link UIForm#setHandler}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UIChange {
}
