package org.vellario.ext.org.magicwerk.brownies.swt.form;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * UI form method used as handler for action event or value event.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UIMethod {
	/**
	 * handleActionEvent also matches a method whose value equals the action id, so one method can
	 * serve an id that differs from its name.
	 */
	String value() default "";
}
