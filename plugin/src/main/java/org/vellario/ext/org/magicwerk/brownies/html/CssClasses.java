package org.vellario.ext.org.magicwerk.brownies.html;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * CSS classes as stored in a HTML class attribute (separated by white space).
 */
public class CssClasses {

	Set<String> classSet = new LinkedHashSet<>();

	/**
	 * Constructor.
	 *
	 * @param classes	value of class attribute, may be null
	 */
	public CssClasses(String classes) {
		if (classes != null) {
			Arrays.stream(classes.trim().split("\\s+")).filter(s -> !s.isEmpty()).forEach(classSet::add);
		}
	}

	/** Returns the modifiable set of classes (in order of addition) */
	public Set<String> getClassSet() {
		return classSet;
	}

	/** Returns the value for the class attribute, null if there are no classes */
	public String getClassString() {
		return classSet.isEmpty() ? null : String.join(" ", classSet);
	}
}
