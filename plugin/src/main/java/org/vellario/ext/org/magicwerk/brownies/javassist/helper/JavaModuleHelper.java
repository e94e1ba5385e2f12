package org.vellario.ext.org.magicwerk.brownies.javassist.helper;

/**
 * Helper for the modules of an application.
 */
public class JavaModuleHelper {

	/** Standard Maven layouts: the module is named after the directory holding them */
	static final String[] MODULE_LAYOUTS = { "src/main/java", "src/test/java", "target/classes", "target/test-classes" };

	/**
	 * Return module name for a source or class directory (or jar): the directory name, or for a standard
	 * Maven layout like "prj/src/main/java" the project directory name ("prj"). A jar is named without
	 * its extension.
	 *
	 * @param moduleDir module directory or jar
	 * @return module name
	 */
	public static String getSourceModuleName(String moduleDir) {
		String dir = moduleDir.replace('\\', '/').replaceAll("/+$", "");
		for (String layout : MODULE_LAYOUTS) {
			if (dir.endsWith("/" + layout)) {
				dir = dir.substring(0, dir.length() - layout.length() - 1);
				break;
			}
		}
		String name = dir.substring(dir.lastIndexOf('/') + 1);
		return name.endsWith(".jar") ? name.substring(0, name.length() - 4) : name;
	}

}
