/*
 * Runs VellaRioHandler.execute for each command id on a mocked Java model: project "prj" with
 * source folder src, package a.b, unit FooTest.java, type FooTest and test method m. Static mocks
 * replace the project lookup, the plug-in preferences, the VM launch and the browser, and record
 * launches and opened URL paths as strings for the assertions. Every static mock goes through add
 * so that tearDown closes all of them.
 */
package org.vellario.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.when;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IImportDeclaration;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.vellario.eclipse.tools.JdtTools;
import org.vellario.testng.eclipse.VellaRioPlugin;
import org.vellario.testng.eclipse.util.PreferenceStoreUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each command of plugin.xml, run by {@link VellaRioHandler} on a Package Explorer selection in project "prj"
 * at /prj (output folder: the default), down to the VM launch or the browser; both are caught here.
 */
public class VellaRioHandlerTest {

	/**
	 * One entry per launch: main class, VM arguments in brackets, then program arguments joined by
	 * spaces.
	 */
	List<String> launched = new ArrayList<>();
	/**
	 * Paths of URLs passed to openUrl; run never clears it, so it grows across all runs of a test.
	 */
	List<String> shown = new ArrayList<>();
	List<MockedStatic<?>> statics = new ArrayList<>();
	MockedStatic<HandlerUtil> handlerUtil;
	MockedStatic<BrowserSupport> browser;
	IJavaProject prj = mock(IJavaProject.class);
	IPackageFragmentRoot root = mock(IPackageFragmentRoot.class);
	IPackageFragment pkg = mock(IPackageFragment.class);
	ICompilationUnit unit = mock(ICompilationUnit.class);
	IType type = mock(IType.class);
	IMethod method = mock(IMethod.class);

	@BeforeEach
	void setUp() throws Exception {
		// Each element links up through getParent and down through its children, so navigation
		// either way reaches the same mocks.
		IProject project = mock(IProject.class);
		when(prj.getProject()).thenReturn(project);
		when(project.getLocation()).thenReturn(new Path("/prj"));
		when(prj.getElementName()).thenReturn("prj");
		when(root.getParent()).thenReturn(prj);
		when(root.getJavaProject()).thenReturn(prj);
		when(root.getElementName()).thenReturn("src");
		when(root.getChildren()).thenReturn(new IJavaElement[] { pkg });
		when(root.getKind()).thenReturn(IPackageFragmentRoot.K_SOURCE);
		when(prj.getPackageFragmentRoots()).thenReturn(new IPackageFragmentRoot[] { root });
		when(pkg.getParent()).thenReturn(root);
		when(pkg.getElementName()).thenReturn("a.b");
		when(pkg.getCompilationUnits()).thenReturn(new ICompilationUnit[] { unit });
		when(unit.getParent()).thenReturn(pkg);
		when(unit.getElementName()).thenReturn("FooTest.java");
		when(unit.getTypes()).thenReturn(new IType[] { type });
		when(type.getParent()).thenReturn(unit);
		when(type.getElementName()).thenReturn("FooTest");
		when(type.getFullyQualifiedName()).thenReturn("a.b.FooTest");
		when(type.getCompilationUnit()).thenReturn(unit);
		// No imports and no type annotations, so the simple "Test" annotation on m is the only
		// test marker; testRunTest removes it to see nothing run.
		when(unit.getImports()).thenReturn(new IImportDeclaration[0]);
		when(type.getAnnotations()).thenReturn(new IAnnotation[0]);
		when(type.getMethods()).thenReturn(new IMethod[] { method });
		IAnnotation test = mock(IAnnotation.class);
		when(test.getElementName()).thenReturn("Test");
		when(method.getAnnotations()).thenReturn(new IAnnotation[] { test });
		when(method.getParent()).thenReturn(type);
		when(method.getElementName()).thenReturn("m");

		MockedStatic<JdtTools> jdtTools = add(mockStatic(JdtTools.class));
		jdtTools.when(() -> JdtTools.getJavaProject("prj")).thenReturn(prj);
		MockedStatic<VellaRioPlugin> plugin = add(mockStatic(VellaRioPlugin.class));
		// The wrapper gives the fresh in-memory store the default "vellario"; being relative, it
		// is appended to the project location, so /prj becomes /prj/vellario.
		plugin.when(VellaRioPlugin::getPluginPreferenceStore).thenReturn(new PreferenceStoreUtil(new PreferenceStore()));
		// CALLS_REAL_METHODS keeps the launcher's other methods real; only launch is replaced,
		// recording argument 1 as main class, 2 as VM arguments and 3 as program arguments instead
		// of starting a VM.
		MockedStatic<VellaRioLauncher> launcher = add(mockStatic(VellaRioLauncher.class, CALLS_REAL_METHODS));
		launcher.when(() -> VellaRioLauncher.launch(any(), any(), any(), any())).thenAnswer(inv -> launched.add(inv.getArgument(1)
				+ " " + Arrays.toString((String[]) inv.getArgument(2)) + " " + String.join(" ", (String[]) inv.getArgument(3))));
		// Other BrowserSupport methods run for real and compute report paths, while refreshing the
		// output folder does nothing and openUrl only records the path.
		browser = add(mockStatic(BrowserSupport.class, CALLS_REAL_METHODS));
		browser.when(() -> BrowserSupport.refreshVellaRioDir(any())).thenAnswer(inv -> null);
		browser.when(() -> BrowserSupport.openUrl(any(), any())).thenAnswer(inv -> shown.add(inv.getArgument(1, URL.class).getPath()));
		handlerUtil = add(mockStatic(HandlerUtil.class));
		handlerUtil.when(() -> HandlerUtil.getActivePartId(any())).thenReturn("org.eclipse.jdt.ui.PackageExplorer");
	}

	<T extends MockedStatic<?>> T add(T mocked) {
		statics.add(mocked);
		return mocked;
	}

	@AfterEach
	void tearDown() {
		statics.forEach(MockedStatic::close);
	}

	/** Runs the command on the selected element and returns the launches */
	String run(String command, IJavaElement selected) {
		// Cleared per run, so the result holds only this run's launches joined by newlines, or an
		// empty string when nothing launched.
		launched.clear();
		handlerUtil.when(() -> HandlerUtil.getActiveMenuSelection(any())).thenReturn(new StructuredSelection(selected));
		ExecutionEvent event = mock(ExecutionEvent.class);
		Command cmd = mock(Command.class);
		// The handler sees the command name behind the prefix "org.vellario.eclipse.".
		when(cmd.getId()).thenReturn("org.vellario.eclipse." + command);
		when(event.getCommand()).thenReturn(cmd);
		new VellaRioHandler().execute(event);
		return String.join("\n", launched);
	}

	@Test
	public void testRunTest(@TempDir File tmp) throws Exception {
		String dir = "/prj/vellario";
		// A method runs alone through -methods; a type, package or source folder each reduce to
		// the one test class through -testclass, with no VM arguments.
		assertEquals("org.testng.TestNG [] -d " + dir + " -methods a.b.FooTest.m", run("runTest", method));
		assertEquals("org.testng.TestNG [] -d " + dir + " -testclass a.b.FooTest", run("runTest", type));
		assertEquals("org.testng.TestNG [] -d " + dir + " -testclass a.b.FooTest", run("runTest", pkg));
		assertEquals("org.testng.TestNG [] -d " + dir + " -testclass a.b.FooTest", run("runTest", root));
		browser.verify(() -> BrowserSupport.refreshVellaRioDir(any()), times(4));

		// A profiled run makes the output folder first, for the recording
		when(prj.getProject().getLocation()).thenReturn(new Path(tmp.getPath()));
		dir = tmp.getPath() + "/vellario";
		// The profiled run adds a Flight Recorder VM argument writing profile.jfr into the output
		// folder.
		assertEquals("org.testng.TestNG [-XX:StartFlightRecording=settings=profile,filename=" + dir + "/profile.jfr] -d " + dir
				+ " -testclass a.b.FooTest", run("runProfileTest", type));
		assertTrue(new File(dir).isDirectory());

		// No test class in the package: nothing runs
		when(method.getAnnotations()).thenReturn(new IAnnotation[0]);
		assertEquals("", run("runTest", pkg));
	}

	@Test
	public void testSaveDeleteInvalidate() {
		// The operation replaces %s, and the output folder follows -dir.
		String dir = "org.vellario.VellaRio [] -%s -dir /prj/vellario ";
		assertEquals(String.format(dir, "save") + "-method a.b.FooTest.m", run("saveTest", method));
		assertEquals(String.format(dir, "delete") + "-class a.b.FooTest", run("deleteTest", type));
		assertEquals(String.format(dir, "delete") + "-missing a.b.FooTest", run("deleteMissingTest", method));
		assertEquals(String.format(dir, "invalidate") + "-package a.b", run("invalidateTest", pkg));
		// The actual report of a method or class is shown, for a package the open one is reloaded
		assertEquals(List.of("/prj/vellario/actual/a.b.FooTest/m.html", "/prj/vellario/actual/a.b.FooTest",
				"/prj/vellario/actual/a.b.FooTest", "/prj/vellario/actual/a.b.FooTest"), shown.subList(0, 4));
		// Three showActualReport calls against four opened URLs, so one of the runs reaches
		// openUrl another way.
		browser.verify(() -> BrowserSupport.showActualReport(any()), times(3));

		// The launcher has no source folder scope, and missing results are a class's: nothing runs
		for (String command : List.of("saveTest", "deleteTest", "invalidateTest", "deleteMissingTest")) {
			assertEquals("", run(command, root));
		}
		assertEquals("", run("deleteMissingTest", pkg));
	}

	/** The explorer menus are offered only for a selection of Java elements, which CommandHandler presumes */
	@Test
	public void testExplorerMenusNeedJavaElements() throws Exception {
		// Outside OSGi, the class cache of the expressions library needs a bundle to listen to
		Bundle bundle = mock(Bundle.class);
		when(bundle.getBundleContext()).thenReturn(mock(BundleContext.class));
		// Every FrameworkUtil.getBundle lookup gets this bundle with its mocked context.
		add(mockStatic(FrameworkUtil.class)).when(() -> FrameworkUtil.getBundle(any(Class.class))).thenReturn(bundle);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getClass().getResourceAsStream("/plugin.xml"));
		NodeList menus = doc.getElementsByTagName("menu");
		List<String> visible = new ArrayList<>();
		for (int i = 0; i < menus.getLength(); i++) {
			Element menu = (Element) menus.item(i);
			NodeList conditions = menu.getElementsByTagName("with");
			// Menus without a with element are skipped, and only the first with element of a menu
			// is converted and evaluated.
			if (conditions.getLength() == 0) {
				continue;
			}
			Expression exp = ExpressionConverter.getDefault().perform((Element) conditions.item(0));
			// A type, a source folder, a plain project and a string, each paired with pkg in the
			// selection.
			for (Object selected : List.of(type, root, mock(IProject.class), "pom.xml")) {
				EvaluationContext context = new EvaluationContext(null, new Object());
				// The workbench iterates a selection as the list of its elements
				context.addVariable("activeMenuSelection", List.of(selected, pkg));
				// Only TRUE counts; FALSE and NOT_LOADED leave the menu hidden for that selection.
				if (exp.evaluate(context) == EvaluationResult.TRUE) {
					visible.add(menu.getAttribute("id") + " " + selected);
				}
			}
		}
		// Both explorer menus accept the type and the source folder, and neither accepts the
		// project or the string.
		assertEquals(List.of("org.vellario.eclipse.menu.packageExplorer " + type, "org.vellario.eclipse.menu.packageExplorer " + root,
				"org.vellario.eclipse.menu.projectExplorer " + type, "org.vellario.eclipse.menu.projectExplorer " + root), visible);
	}

	@Test
	public void testShowReports() {
		// shown keeps all three paths: the actual report of m as m.html, the reference folder of
		// FooTest, and for the package the reference root itself.
		run("showActualReport", method);
		run("showReferenceReport", type);
		run("showReferenceReport", pkg);
		assertEquals(List.of("/prj/vellario/actual/a.b.FooTest/m.html", "/prj/vellario/reference/a.b.FooTest",
				"/prj/vellario/reference"), shown);
	}
}
