package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Element of the application model: application, modules, packages, classes, members and sources.
 * <p>
 * The qualified name identifies an element within its application and is the key under which
 * ApplicationDef and ApplicationLoader store it (class name, package name, module directory,
 * relative path of a source).
 */
public interface ApplicationMember {

	/**
	 * @return name of element
	 */
	String getName();

	/**
	 * @return name of the kind of element, e.g. "class"
	 */
	String getTypeName();

	/**
	 * @return name without qualification (e.g. class name without package)
	 */
	default String getSimpleName() {
		return getName();
	}

	/**
	 * @return name distinguishing the element within its parent (e.g. method name with parameter types)
	 */
	default String getTypedName() {
		return getName();
	}

	/**
	 * @return name identifying the element within its application
	 */
	default String getQualifiedName() {
		return getTypedName();
	}

	/**
	 * @return qualified name built from simple names
	 */
	default String getQualifiedSimpleName() {
		return getSimpleName();
	}

	/**
	 * @return application the element belongs to, found through its parents
	 */
	default ApplicationDef getApplication() {
		ApplicationMember parent = getParent();
		if (parent instanceof ApplicationDef) {
			return (ApplicationDef) parent;
		}
		return (parent != null) ? parent.getApplication() : null;
	}

	/**
	 * @return element containing this element in the model
	 */
	ApplicationMember getParent();

	/**
	 * @return element declaring this element in source (e.g. enclosing class), by default the parent
	 */
	default ApplicationMember getDeclaring() {
		return getParent();
	}

	/**
	 * @return class implementing this element, null if there is none
	 */
	default ClassDef getImplementingClass() {
		return null;
	}

}
