package org.vellario.eclipse;

/**
 * What the user selected: a project and in it a source folder, a package, a class or a method.
 * Fields not selected are null.
 */
public class SelectInfo {
	/** Name of the project */
	String projectName;
	/** Name of the source folder */
	String sourceFolder;
	/** Name of the package */
	String packageName;
	/** Fully qualified name of the outermost class */
	String className;
	/** Simple name of the method, or the marker "-missing" for the class's missing test methods */
	String methodName;

	@Override
	public String toString() {
		return "SelectInfo [projectName=" + projectName + ", sourceFolder=" + sourceFolder + ", packageName=" + packageName
				+ ", className=" + className + ", methodName=" + methodName + "]";
	}
}
