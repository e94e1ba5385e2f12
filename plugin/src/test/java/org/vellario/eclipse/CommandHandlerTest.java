/*
 * Checks how CommandHandler tells test types from testees, pairs a class or method with its
 * counterpart across projects, and reads the editor caret, all without a running workbench.
 * JdtTools.getType is stubbed to read the types map, so each test builds its workspace by putting
 * mocked types under "project:class" keys before asserting. The type helpers make mocks that
 * differ only in one import and one annotation name per method.
 */
package org.vellario.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IImportDeclaration;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.SharedASTProvider;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.handlers.HandlerUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.vellario.eclipse.tools.JdtTools;

/**
 * The rules of {@link CommandHandler} that tell tests from testees and find one from the other,
 * on a workspace of mocked JDT types.
 */
public class CommandHandlerTest {

	/** Types of the workspace by "project:class" */
	Map<String, IType> types = new HashMap<>();
	/**
	 * Opened in setUp and closed in tearDown, because Mockito allows one static mock of a class
	 * per thread and a mock left open makes the next mockStatic fail.
	 */
	MockedStatic<JdtTools> jdtTools;

	@BeforeEach
	void setUp() {
		jdtTools = mockStatic(JdtTools.class);
		// The key joins both arguments with a colon, so getType("prj", "a.b.Foo") reads
		// "prj:a.b.Foo"; a name never put into the map gives null, standing for a class that does
		// not exist.
		jdtTools.when(() -> JdtTools.getType(anyString(), anyString())).thenAnswer(inv -> types.get(inv.getArgument(0) + ":" + inv.getArgument(1)));
		// getTestMethod keeps its real code so method pairing is really exercised; JdtTools
		// methods not stubbed here return Mockito defaults such as null.
		jdtTools.when(() -> JdtTools.getTestMethod(any(), anyString())).thenCallRealMethod();
	}

	@AfterEach
	void tearDown() {
		jdtTools.close();
	}

	static IAnnotation annotation(String name) {
		IAnnotation annot = mock(IAnnotation.class);
		when(annot.getElementName()).thenReturn(name);
		return annot;
	}

	/** A type with the given import, annotation of a method, and methods */
	static IType type(String imp, String methodAnnotation, String... methodNames) throws Exception {
		IType type = mock(IType.class);
		ICompilationUnit unit = mock(ICompilationUnit.class);
		when(type.getCompilationUnit()).thenReturn(unit);
		IImportDeclaration decl = mock(IImportDeclaration.class);
		when(decl.getElementName()).thenReturn(imp);
		when(unit.getImports()).thenReturn(new IImportDeclaration[] { decl });
		when(type.getAnnotations()).thenReturn(new IAnnotation[0]);
		IMethod[] methods = new IMethod[methodNames.length];
		for (int i = 0; i < methods.length; i++) {
			IAnnotation annot = annotation(methodAnnotation);
			methods[i] = mock(IMethod.class);
			when(methods[i].getElementName()).thenReturn(methodNames[i]);
			when(methods[i].getAnnotations()).thenReturn(new IAnnotation[] { annot });
		}
		when(type.getMethods()).thenReturn(methods);
		return type;
	}

	static IType testType(String... methodNames) throws Exception {
		// "Override" is no test marker, so testType and testeeType differ only in the import:
		// TestNG's Test against java.util.List.
		return type("org.testng.annotations.Test", "Override", methodNames);
	}

	static IType testeeType(String... methodNames) throws Exception {
		return type("java.util.List", "Override", methodNames);
	}

	@Test
	public void testIsTestType() throws Exception {
		// Imports of the TestNG or JUnit Jupiter Test, or of Trace, mark a test even with no
		// methods; a method annotated "Capture" or with the fully qualified TestNG Test name does
		// too.
		assertTrue(CommandHandler.isTestType(type("org.testng.annotations.Test", "Override")));
		assertTrue(CommandHandler.isTestType(type("org.junit.jupiter.api.Test", "Override")));
		assertTrue(CommandHandler.isTestType(type("org.vellario.client.Trace", "Override")));
		assertTrue(CommandHandler.isTestType(type("java.util.List", "Capture", "m")));
		assertTrue(CommandHandler.isTestType(type("java.util.List", "org.testng.annotations.Test", "m")));
		// Near misses stay testees: the annotation "Tested" and the import "org.junitx.Test"
		// resemble real markers but must not match.
		assertFalse(CommandHandler.isTestType(type("java.util.List", "Tested", "m")));
		assertFalse(CommandHandler.isTestType(type("org.junitx.Test", "Override", "m")));

		// A type annotation "Assert" alone is enough; it replaces the empty annotation array set
		// up by the helper.
		IType type = type("java.util.List", "Override");
		IAnnotation annot = annotation("Assert");
		when(type.getAnnotations()).thenReturn(new IAnnotation[] { annot });
		assertTrue(CommandHandler.isTestType(type));
	}

	/**
	 * Fills the SelectInfo fields directly; a null method name selects the class itself.
	 */
	static SelectInfo select(String prj, String cls, String method) {
		SelectInfo si = new SelectInfo();
		si.projectName = prj;
		si.className = cls;
		si.methodName = method;
		return si;
	}

	@Test
	public void testGetType() throws Exception {
		IType foo = testeeType();
		IType fooTest = testType();
		types.put("prj:a.b.Foo", foo);

		// Without search only the named class, with search a lone testee has no test
		assertSame(foo, CommandHandler.getType(select("prj", "a.b.Foo", null), false));
		assertNull(CommandHandler.getType(select("prj", "a.b.Foo", null), true));
		// A name absent from the map gives null even without search, as for a.b.FooTest before it
		// is put.
		assertNull(CommandHandler.getType(select("prj", "a.b.FooTest", null), false));

		// Test in "<prj>-Test", named "<Class>Test", testee back in "<prj>"
		types.put("prj-Test:a.b.FooTest", fooTest);
		assertSame(fooTest, CommandHandler.getType(select("prj", "a.b.Foo", null), true));
		assertSame(foo, CommandHandler.getType(select("prj-Test", "a.b.FooTest", null), true));

		// "Test<Class>" wins over "<Class>Test", the same project over "<prj>Test"
		IType testFoo = testType();
		types.put("prjTest:a.b.TestFoo", testFoo);
		// The map now holds FooTest in prj-Test and TestFoo in prjTest, and TestFoo is expected;
		// once FooTest is put into prj as well, it displaces TestFoo.
		assertSame(testFoo, CommandHandler.getType(select("prj", "a.b.Foo", null), true));
		types.put("prj:a.b.FooTest", fooTest);
		assertSame(fooTest, CommandHandler.getType(select("prj", "a.b.Foo", null), true));

		// Default package, and a class not found at all: testee first
		IType bar = testeeType();
		IType barTest = testType();
		types.put("prj:Bar", bar);
		types.put("prj:BarTest", barTest);
		assertSame(barTest, CommandHandler.getType(select("prj", "Bar", null), true));
		// TestBarTest is in no project; stripping both "Test" prefix and suffix gives Bar, which
		// is expected although BarTest, the name with only the prefix stripped, also exists.
		assertSame(bar, CommandHandler.getType(select("prj", "TestBarTest", null), true));
	}

	@Test
	public void testGetMethod() throws Exception {
		IType foo = testeeType("foo", "bar");
		IType fooTest = testType("fooTest", "testBar");
		types.put("prj:a.Foo", foo);
		types.put("prj:a.FooTest", fooTest);

		// Testee method to "<m>Test" or "test<M>", and back
		assertEquals("fooTest", CommandHandler.getMethod(select("prj", "a.Foo", "foo"), true).getElementName());
		assertEquals("testBar", CommandHandler.getMethod(select("prj", "a.Foo", "bar"), true).getElementName());
		assertEquals("foo", CommandHandler.getMethod(select("prj", "a.FooTest", "fooTest"), true).getElementName());
		assertEquals("bar", CommandHandler.getMethod(select("prj", "a.FooTest", "testBar"), true).getElementName());

		// Nothing found: the type with search, null without
		assertSame(fooTest, CommandHandler.getMethod(select("prj", "a.Foo", "other"), true));
		assertNull(CommandHandler.getMethod(select("prj", "a.Foo", "other"), false));
		assertEquals("bar", CommandHandler.getMethod(select("prj", "a.Foo", "bar"), false).getElementName());
	}

	/** The editor's caret on a method, on the class, and outside any type (imports, package line) */
	@Test
	public void testGetJavaEditorInfo() throws Exception {
		// "package a.b;" at 0-11, "class Foo { void m() {} }" at 30-54 with "void m() {}" at 42-52
		AST factory = AST.newAST(AST.getJLSLatest(), false);
		CompilationUnit ast = factory.newCompilationUnit();
		ast.setSourceRange(0, 60);
		ast.setPackage(factory.newPackageDeclaration());
		ast.getPackage().setName(factory.newName("a.b"));
		ast.getPackage().setSourceRange(0, 12);
		TypeDeclaration type = factory.newTypeDeclaration();
		type.setName(factory.newSimpleName("Foo"));
		type.setSourceRange(30, 25);
		ast.types().add(type);
		MethodDeclaration method = factory.newMethodDeclaration();
		method.setName(factory.newSimpleName("m"));
		method.setSourceRange(42, 11);
		type.bodyDeclarations().add(method);

		JavaEditor editor = mock(JavaEditor.class);
		// Deep stubs let the chain getFile().getProject().getName() be stubbed in one call, so the
		// project is "prj" at every caret.
		IFileEditorInput input = mock(IFileEditorInput.class, RETURNS_DEEP_STUBS);
		when(input.getFile().getProject().getName()).thenReturn("prj");
		when(editor.getEditorInput()).thenReturn(input);
		ISourceViewer viewer = mock(ISourceViewer.class);
		when(editor.getViewer()).thenReturn(viewer);
		try (MockedStatic<HandlerUtil> handlerUtil = mockStatic(HandlerUtil.class);
				MockedStatic<JavaUI> javaUi = mockStatic(JavaUI.class);
				MockedStatic<SharedASTProvider> astProvider = mockStatic(SharedASTProvider.class)) {
			handlerUtil.when(() -> HandlerUtil.getActiveEditor(any())).thenReturn(editor);
			ITypeRoot root = mock(ITypeRoot.class);
			javaUi.when(() -> JavaUI.getEditorInputTypeRoot(input)).thenReturn(root);
			astProvider.when(() -> SharedASTProvider.getAST(root, SharedASTProvider.WAIT_YES, null)).thenReturn(ast);
			List<String> infos = new ArrayList<>();
			// Carets at 45 inside the method, 35 inside the class before the method, 20 in the gap
			// and 5 on the package line; the viewer is re-stubbed before each call.
			for (int at : List.of(45, 35, 20, 5)) {
				when(viewer.getSelectedRange()).thenReturn(new Point(at, 0));
				// A null event works because getActiveEditor is stubbed with any(), which also
				// matches null.
				SelectInfo si = CommandHandler.getJavaEditorInfo(null);
				infos.add(si.projectName + ":" + si.className + "." + si.methodName);
			}
			// Outside a type both class and method are null while the project still comes from the
			// editor input; inside the class but not a method only the method is null.
			assertEquals(List.of("prj:a.b.Foo.m", "prj:a.b.Foo.null", "prj:null.null", "prj:null.null"), infos);
		}
	}
}
