package org.vellario.eclipse.tools;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Helper functions for the Java model of the workspace.
 */
public class JdtTools {

	/**
	 * Returns the Java project with the given name (a handle, which need not exist).
	 */
	public static IJavaProject getJavaProject(String projectName) {
		return JavaCore.create(ResourcesPlugin.getWorkspace().getRoot().getProject(projectName));
	}

	/**
	 * Returns the source type with the given fully qualified name as seen from the project, or null
	 * if the project is not an open Java project or has no such source type.
	 */
	public static IType getType(String projectName, String className) {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (!project.isOpen()) {
			return null;
		}
		IJavaProject javaProject = JavaCore.create(project);
		try {
			if (!javaProject.exists()) {
				return null;
			}
			IType type = javaProject.findType(className);
			return (type == null || type.isBinary()) ? null : type;
		} catch (JavaModelException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the first method of the type with the given simple name, or null if there is none.
	 */
	public static IMethod getTestMethod(IType type, String methodName) {
		try {
			for (IMethod method : type.getMethods()) {
				if (method.getElementName().equals(methodName)) {
					return method;
				}
			}
			return null;
		} catch (JavaModelException e) {
			throw new RuntimeException(e);
		}
	}
}
