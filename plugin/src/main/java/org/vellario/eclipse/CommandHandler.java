/*
 * Collects the current Eclipse selection (Java editor, outline view, package or project explorer)
 * into a SelectInfo with project, source folder, package, class and method names, and dispatches
 * run, save, delete, invalidate, show and report commands on it. Instance methods read the
 * selection from the stored ExecutionEvent and drop it when it is unusable, while the static
 * variants act on a SelectInfo given to them. Save, delete and invalidate launch VellaRio in a
 * project VM, then update browser reports and refresh the VellaRio directory. showTest maps a test
 * class or method to the code it tests, or the other way round, using naming conventions and a
 * test-type check based on imports and annotations, then opens the editor on the member found.
 */
package org.vellario.eclipse;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IImportDeclaration;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.internal.corext.dom.NodeFinder;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.SharedASTProvider;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.texteditor.ITextEditor;
import org.vellario.eclipse.tools.JdtTools;
import org.vellario.ext.ch.qos.logback.classic.Logger;
import org.vellario.ext.org.magicwerk.brownies.core.StringTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Turns the current editor or explorer selection into a SelectInfo and runs VellaRio actions on
 * it. The static methods also work with a SelectInfo built elsewhere.
 */
public class CommandHandler {
	private static Logger LOG = (Logger)LoggerFactory.getLogger(CommandHandler.class);

	/**
	 * Only the instance methods use this event, to find the active part, editor or menu selection.
	 */
	private ExecutionEvent event;
	
	/**
	 * Package prefixes end with a dot, so they match only names inside these packages, not
	 * packages that merely start with the same text.
	 */
	static final String VELLARIO_ANNOTATION_PKG = "org.vellario.client.";
	static final String TESTNG_ANNOTATION_PKG = "org.testng.annotations.";
	static final String JUNIT_ANNOTATION_PKG = "org.junit.";
	
	/**
	 * Simple annotation names, matched exactly, cover annotations that are written without a
	 * package qualifier.
	 */
	static final String TRACE_ANNOTATION = "Trace";
	static final String CAPTURE_ANNOTATION = "Capture";
	static final String TEST_ANNOTATION = "Test";
	static final String ASSERT_ANNOTATION = "Assert";

	public CommandHandler(ExecutionEvent event) {
		this.event = event;
	}

	/**
	 * Only a normal run refreshes the VellaRio directory afterwards; the profiling run does not.
	 */
	public void runTest() {
		SelectInfo selectInfo = getSelectInfo();
		LOG.info("CommandHandler.runTest:" + selectInfo);

		if (selectInfo != null) {
			runTest(selectInfo);
		}
	}
	
	public void runProfileTest() {
		SelectInfo selectInfo = getSelectInfo();
		LOG.info("CommandHandler.runProfileTest:" + selectInfo);

		if (selectInfo != null) {
			runProfileTest(selectInfo);
		}
	}

	public void saveTest() {
		SelectInfo selectInfo = getSelectInfo();
		LOG.debug("CommandHandler.saveTest:" + selectInfo);

		if (selectInfo != null) {
			saveTest(selectInfo);
		}
	}

	public static void runTest(SelectInfo selectInfo) {
		// The two run variants differ only in the boolean passed to the launcher.
		VellaRioNGLauncher.runTest(selectInfo, false);
		BrowserSupport.refreshVellaRioDir(selectInfo);
	}

	public static void runProfileTest(SelectInfo selectInfo) {
		VellaRioNGLauncher.runTest(selectInfo, true);
	}

	/**
	 * The launch blocks until the VellaRio VM has exited, so the refresh below sees the files it
	 * wrote.
	 */
	public static void saveTest(SelectInfo selectInfo) {
		VellaRioLauncher.saveTest(selectInfo);

		// Package selected: refresh open reports, otherwise show the actual report
		if (selectInfo.packageName != null) {
			// A package is tried before a method or class, matching the scope order the launcher
			// uses.
			BrowserSupport.refreshOpenHtmlFiles(selectInfo);
		} else {
			BrowserSupport.showActualReport(selectInfo);
		}

		BrowserSupport.refreshVellaRioDir(selectInfo);
	}

	public static void deleteTest(SelectInfo selectInfo) {
		// Follows the same launch-then-update sequence as saveTest, with the delete command
		// instead.
		VellaRioLauncher.deleteTest(selectInfo);

		// Package selected: refresh open reports, otherwise show the actual report
		if (selectInfo.packageName != null) {
			BrowserSupport.refreshOpenHtmlFiles(selectInfo);
		} else {
			BrowserSupport.showActualReport(selectInfo);
		}

		BrowserSupport.refreshVellaRioDir(selectInfo);
	}

	public static void invalidateTest(SelectInfo selectInfo) {
		// Follows the same launch-then-update sequence as saveTest, with the invalidate command
		// instead.
		VellaRioLauncher.invalidateTest(selectInfo);

		// Package selected: refresh open reports, otherwise show the actual report
		if (selectInfo.packageName != null) {
			BrowserSupport.refreshOpenHtmlFiles(selectInfo);
		} else {
			BrowserSupport.showActualReport(selectInfo);
		}

		BrowserSupport.refreshVellaRioDir(selectInfo);
	}

	public void showTest() {
		SelectInfo selectInfo = getSelectInfo();

		if (selectInfo != null) {
			LOG.debug("CommandHandler.showTest:" + selectInfo);

			showTest(selectInfo, true);
		}
	}

	/**
	 * With search false, the exact class and method are opened; with search true, the counterpart
	 * is opened, for example the test of a tested class. Nothing happens when no class is set or
	 * no member is found, and open failures are only logged.
	 */
	public static void showTest(SelectInfo selectInfo, boolean search) {
		if (selectInfo.className != null) {
			IMember member = null;
			ISourceRange range = null;
			if (selectInfo.methodName == null) {
				// Without a method name, only the type is looked up and opened.
				member = getType(selectInfo, search);
			} else {
				member = getMethod(selectInfo, search);
			}
			if (member != null) {
				try {
					LOG.info("Show {}", member.getElementName());
					ITextEditor textEditor = (ITextEditor) EditorUtility.openInEditor(member, true);
					range = member.getNameRange();
					// Selecting the name range puts the caret on the declaration's name instead of
					// at the start of its Javadoc.
					textEditor.selectAndReveal(range.getOffset(), range.getLength());
				} catch (Exception e) {
					LOG.info("Show {} failed", e);
				}
			}
		}
	}

	/**
	 * Returns null only when the type itself cannot be found. In search mode it falls back to the
	 * type when no matching method exists, so the caller still opens the class.
	 */
	static IMember getMethod(SelectInfo selectInfo, boolean search) {
		IType type = getType(selectInfo, search);
		if (type == null)
			return null;

		if (! search) {
			IMethod method = JdtTools.getTestMethod(type, selectInfo.methodName);
			if (method != null) {
				return method;
			}
			return null;
		} else {
			// Test first
			if (isTestType(type)) {
				// In a test type the tested method name is mapped to test names: "foo" tries
				// "fooTest" first, then "testFoo".
				String testMethodName = selectInfo.methodName + "Test";
				IMethod method = JdtTools.getTestMethod(type, testMethodName);
				if (method != null) {
					return method;
				}
				testMethodName = "test" + selectInfo.methodName.substring(0, 1).toUpperCase() + selectInfo.methodName.substring(1);
				method = JdtTools.getTestMethod(type, testMethodName);
				if (method != null) {
					return method;
				}
			} else {
				// Testee first
				String methodName = selectInfo.methodName;
				// In a tested type, test names map back: "fooTest" becomes "foo", and "testFoo"
				// becomes "foo".
				if (methodName.endsWith("Test")) {
					methodName = StringTools.removeTail(methodName, "Test");
				} else if (methodName.startsWith("test") && methodName.length() > 4 && Character.isUpperCase(methodName.charAt(4))) {
					methodName = Character.toLowerCase(methodName.charAt(4)) + methodName.substring(5);
				}
				IMethod method = JdtTools.getTestMethod(type, methodName);
				if (method != null) {
					return method;
				}
			}
		}

		// If nothing found, return class
		return type;
	}

	/**
	 * In search mode, the counterpart is returned, never the named type itself: a test type leads
	 * to its tested type, a tested type to its test. An unknown type tries both directions, tested
	 * side first.
	 */
	static IType getType(SelectInfo selectInfo, boolean search) {
		if (! search) {
			IType type = getType(selectInfo.projectName, selectInfo.className);
			if (type != null)
				return type;
		} else {
			IType type = getType(selectInfo.projectName, selectInfo.className);

			boolean searchTest = false;
			boolean searchTestee = false;
			if (type == null) {
				searchTest = true;
				searchTestee = true;
			} else if (isTestType(type)) {
				searchTestee = true;
			} else {
				// Must be testee
				searchTest = true;
			}

			if (searchTestee) {
				String prjName = selectInfo.projectName;
				// Tries the tested class in the same project first, since tests may live next to
				// the code.
				IType testType = getTesteeType(prjName, selectInfo.className);
				if (testType != null)
					return testType;

				// Replace "*Test" by "*"
				prjName = StringTools.removeTailIf(prjName, "-Test");
				// Applying both removals maps "core-Test" and "coreTest" to "core".
				prjName = StringTools.removeTailIf(prjName, "Test");
				testType = getTesteeType(prjName, selectInfo.className);
				if (testType != null)
					return testType;
			}

			if (searchTest) {
				IType testType = getTestType(selectInfo.projectName, selectInfo.className);
				if (testType != null)
					return testType;

				// Add "Test" to project name
				testType = getTestType(selectInfo.projectName + "Test", selectInfo.className);
				if (testType != null)
					return testType;
				// The "-Test" project suffix is tried after the plain "Test" suffix.
				testType = getTestType(selectInfo.projectName + "-Test", selectInfo.className);
				if (testType != null)
					return testType;
			}
		}

		return null;
	}

	/**
	 * Check if type is a test type.
	 * This is done by checking the imports of the compilation unit and the annotations of the type and its methods.
	 * @param type Type
	 * @return flag
	 */
	static boolean isTestType(IType type) {
		try {
			// Imports of the whole compilation unit count, so any type in a file that imports a
			// test package is treated as a test type even without annotations.
			IImportDeclaration[] imports = type.getCompilationUnit().getImports();
			for (IImportDeclaration imp : imports) {
				if (isTestImport(imp))
					return true;
			}

			for (IAnnotation annot : type.getAnnotations()) {
				if (isTestAnnotation(annot))
					return true;
			}

			IMethod[] methods = type.getMethods();
			for (IMethod method : methods) {
				for (IAnnotation annot : method.getAnnotations()) {
					if (isTestAnnotation(annot))
						return true;
				}
			}

			return false;
		} catch (JavaModelException e) {
			// The checked model exception becomes unchecked, so callers such as getType need no
			// handling.
			throw new RuntimeException(e);
		}
	}

	static boolean isTestImport(IImportDeclaration imp) {
		String name = imp.getElementName();
		
		return name.startsWith(VELLARIO_ANNOTATION_PKG)
			|| name.startsWith(TESTNG_ANNOTATION_PKG)
			|| name.startsWith(JUNIT_ANNOTATION_PKG);
	}

	static boolean isTestAnnotation(IAnnotation annot) {
		String name = annot.getElementName();
		
		return name.startsWith(VELLARIO_ANNOTATION_PKG)
			|| name.startsWith(TESTNG_ANNOTATION_PKG)
			|| name.startsWith(JUNIT_ANNOTATION_PKG)
			|| name.equals(TRACE_ANNOTATION)
			|| name.equals(CAPTURE_ANNOTATION)
			|| name.equals(TEST_ANNOTATION)
			|| name.equals(ASSERT_ANNOTATION);
	}

	static IType getType(String prjName, String className) {
		IType type = JdtTools.getType(prjName, className);
		if (type != null) {
			// Found type
			return type;
		}

		return null;
	}

	static IType getTestType(String prjName, String className) {
		// Example: "a.b.Foo" tries "a.b.TestFoo" first, then "a.b.FooTest".
		String packageName = ClassTools.getParentNameByDot(className);
		className = ClassTools.getLocalNameByDot(className);

		// Test<CLASS>
		String testClassName = ClassTools.getFullNameByDot(packageName, "Test" + className);
		IType type = JdtTools.getType(prjName, testClassName);
		if (type != null) {
			// Found type
			return type;
		}

		// <CLASS>Test
		testClassName = ClassTools.getFullNameByDot(packageName, className + "Test");
		type = JdtTools.getType(prjName, testClassName);
		if (type != null) {
			// Found type
			return type;
		}

		return null;
	}

	static IType getTesteeType(String prjName, String className) {
		String pkgName = ClassTools.getParentNameByDot(className);
		className = ClassTools.getLocalNameByDot(className);

		// Both affixes are removed in turn, so "a.b.TestFoo", "a.b.FooTest" and "a.b.TestFooTest"
		// all map to "a.b.Foo".
		className = StringTools.removeHeadIf(className, "Test");
		className = StringTools.removeTailIf(className, "Test");
		className = ClassTools.getFullNameByDot(pkgName, className);
		IType type = JdtTools.getType(prjName, className);
		if (type != null) {
			// Found type
			return type;
		}

		return null;
	}

	public void showActualReport() {
		SelectInfo selectInfo = getSelectInfo();
		LOG.debug("CommandHandler.showActualReport:" + selectInfo);

		if (selectInfo != null) {
			BrowserSupport.showActualReport(selectInfo);
		}
	}

	public void showReferenceReport() {
		SelectInfo selectInfo = getSelectInfo();
		LOG.debug("CommandHandler.showReferenceReport:" + selectInfo);

		if (selectInfo != null) {
			BrowserSupport.showReferenceReport(selectInfo);
		}
	}

	SelectInfo getSelectInfo() {
		SelectInfo selectInfo = getSelectInfo(event);

		// By precedence the test means: no project, or none of class, package and source folder
		// set. A selection of project "P" with only a method name is therefore rejected.
		if (selectInfo != null && (selectInfo.projectName == null || selectInfo.className == null && selectInfo.packageName == null && selectInfo.sourceFolder == null)) {
			// Undefiniert
			return null;
		}

		return selectInfo;
	}

	/**
	 * The part id chooses where the selection comes from; any other view yields null, and the
	 * instance methods then do nothing.
	 */
	static SelectInfo getSelectInfo(ExecutionEvent event) {
		String id = HandlerUtil.getActivePartId(event);
		if (id.equals("org.eclipse.jdt.ui.CompilationUnitEditor")) {
			return getJavaEditorInfo(event);
		} else if (id.equals("org.eclipse.ui.views.ContentOutline")) {
			// The outline view reuses the editor path, so the active editor's caret is used rather
			// than the outline selection.
			return getJavaEditorInfo(event);
		} else if (id.equals("org.eclipse.jdt.ui.PackageExplorer") || id.equals("org.eclipse.ui.navigator.ProjectExplorer")) {
			return getExplorerInfo(event);
		} else {
			// Unbekannt
			return null;
		}
	}

	static SelectInfo getExplorerInfo(ExecutionEvent event) {
		try {
			// Uses the context-menu selection and only its first element.
			IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getActiveMenuSelection(event);
			IJavaElement node = (IJavaElement) selection.getFirstElement();

			// If we are right on a source folder, we store the source folder name, but also look for the project name
			if (node instanceof IPackageFragmentRoot) {
				// A source folder returns at once, carrying only source folder and project names.
				return getSourceFolder((IPackageFragmentRoot) node);
			}
			
			SelectInfo selectInfo = new SelectInfo();
			// Look for class name and package name
			while (node != null) {
				if (node instanceof IJavaProject) {
					IJavaProject prj = (IJavaProject) node;
					selectInfo.projectName = prj.getElementName();
				} else if (node instanceof IPackageFragmentRoot) {
					IPackageFragmentRoot root = (IPackageFragmentRoot) node;
					for (IJavaElement child : root.getChildren()) {
						if (child instanceof IPackageFragment) {
							IPackageFragment fragment = (IPackageFragment) child;
						}
					}
				} else if (node instanceof IPackageFragment) {
					IPackageFragment pkg = (IPackageFragment) node;
					// A class already set means the walk came up from a type or unit, so the
					// package becomes a prefix instead of the package scope.
					if (selectInfo.className != null) {
						selectInfo.className = pkg.getElementName() + "." + selectInfo.className;
					} else {
						// Only a directly selected package sets packageName, which the launcher
						// then prefers over class and method.
						selectInfo.packageName = pkg.getElementName();
						ICompilationUnit[] units = pkg.getCompilationUnits();
						for (ICompilationUnit unit : units) {
							String className = null;
							if (unit.getElementName().endsWith(".java")) {
								className = unit.getElementName().substring(0, unit.getElementName().length() - ".java".length());
							}
						}
					}
				} else if (node instanceof ICompilationUnit) {
					ICompilationUnit unit = (ICompilationUnit) node;
					// A unit sets the class only when no type below it did, and strips ".java"
					// from the file name to get the simple name.
					if (selectInfo.className == null && unit.getElementName().endsWith(".java")) {
						selectInfo.className = unit.getElementName().substring(0, unit.getElementName().length() - ".java".length());
					}
				} else if (node instanceof IType) {
					IType type = (IType) node;
					// For nested types the outer type overwrites the inner name, leaving the
					// outermost simple name.
					selectInfo.className = type.getElementName();
				} else if (node instanceof IMethod) {
					IMethod method = (IMethod) node;
					selectInfo.methodName = method.getElementName();
				}

				node = node.getParent();
			}

			return selectInfo;
		} catch (JavaModelException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The package name, class name and method name stay null, so commands act on the whole source
	 * folder.
	 */
	static SelectInfo getSourceFolder(IPackageFragmentRoot pfr) throws JavaModelException {
		SelectInfo selectInfo = new SelectInfo();
		selectInfo.sourceFolder = pfr.getElementName();
		IJavaProject prj = pfr.getJavaProject();
		selectInfo.projectName = prj.getElementName();
		return selectInfo;
	}

	/**
	 * Returns null when the input is not a workspace file, or when there is no viewer, type root
	 * or AST.
	 */
	static SelectInfo getJavaEditorInfo(ExecutionEvent event) {
		JavaEditor editor = (JavaEditor) HandlerUtil.getActiveEditor(event);
		SelectInfo selectInfo = new SelectInfo();

		IEditorInput input = editor.getEditorInput();
		if (input instanceof IFileEditorInput) {
			IFileEditorInput fileInput = (IFileEditorInput) input;
			IFile file = fileInput.getFile();

			selectInfo.projectName = file.getProject().getName();
		} else {
			// Unknown editor info
			return null;
		}

		ISourceViewer viewer = editor.getViewer();
		if (viewer == null) {
			return null;
		}

		// The point holds the selection start in x and its length in y, so a plain caret gives
		// length 0.
		Point selectedRange = viewer.getSelectedRange();
		int caretAt = selectedRange.x;
		int length = selectedRange.y;

		ITypeRoot element = JavaUI.getEditorInputTypeRoot(editor.getEditorInput());
		if (element == null) {
			return null;
		}
		// WAIT_YES blocks until the shared AST is available, so this call may wait for a
		// reconcile.
		CompilationUnit ast = SharedASTProvider.getAST(element, SharedASTProvider.WAIT_YES, null);
		if (ast == null) {
			return null;
		}

		NodeFinder finder = new NodeFinder(caretAt, length);
		ast.accept(finder);
		// The covering node is the innermost node that fully contains the selected range.
		ASTNode originalNode = finder.getCoveringNode();

		// Parents overwrite children, so the outermost method and type win. The CompilationUnit is
		// the root and comes last, adding the package prefix to the class name if one is set.
		for (ASTNode node = originalNode; node != null; node = node.getParent()) {
			if (node instanceof MethodDeclaration) {
				MethodDeclaration method = (MethodDeclaration) node;
				selectInfo.methodName = method.getName().getIdentifier();
			} else if (node instanceof TypeDeclaration) {
				TypeDeclaration type = (TypeDeclaration) node;
				selectInfo.className = type.getName().getIdentifier();
			} else if (node instanceof CompilationUnit && selectInfo.className != null) {
				CompilationUnit unit = (CompilationUnit) node;
				// No package: the unqualified type is the full name
				if (unit.getPackage() != null) {
					// Prefix type name with package name
					String pkgName = unit.getPackage().getName().getFullyQualifiedName();
					selectInfo.className = pkgName + "." + selectInfo.className;
				}
			}
		}

		return selectInfo;
	}

}

/* EOF */
