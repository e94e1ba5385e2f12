package org.vellario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the stand-in as the plug-in's VellaRioLauncher does: in a new VM, on a classpath with the test classes.
 */
public class VellaRioTest {
	@TempDir
	Path dir;

	/** Runs the stand-in with the command, the output folder and the scope; returns exit code and error output */
	String run(String command, String scope, String name) throws Exception {
		String cp = Path.of(VellaRio.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
				+ Path.of(VellaRioTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp, "org.vellario.VellaRio",
				command, "-dir", dir.toString(), scope, name).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		String err = new String(p.getErrorStream().readAllBytes());
		return p.waitFor() + err.trim();
	}

	/** Returns the files below the output folder, as "kind/class/file" */
	String files() throws Exception {
		try (Stream<Path> files = Files.walk(dir)) {
			return files.filter(Files::isRegularFile).map(f -> dir.relativize(f).toString()).sorted().collect(Collectors.joining(" "));
		}
	}

	@Test
	public void testCommands() throws Exception {
		List<String> actual = new ArrayList<>(List.of("a.b.Foo/m1.html", "a.b.Foo/m2.html", "a.b.Bar/m.html", "a.b.c.Baz/m.html",
				"org.vellario.VellaRioTest/testCommands.html", "org.vellario.VellaRioTest/gone.html"));
		for (String file : actual) {
			Files.createDirectories(dir.resolve("actual").resolve(file).getParent());
			Files.writeString(dir.resolve("actual").resolve(file), file);
		}
		String actualFiles = files();

		// Save: method, class, package (not its subpackage)
		assertEquals("0", run("-save", "-method", "a.b.Foo.m1"));
		assertEquals(actualFiles + " reference/a.b.Foo/m1.html", files());
		assertEquals("0", run("-save", "-class", "a.b.Foo"));
		assertEquals("0", run("-save", "-package", "a.b"));
		assertEquals(actualFiles + " reference/a.b.Bar/m.html reference/a.b.Foo/m1.html reference/a.b.Foo/m2.html", files());
		assertEquals("a.b.Foo/m2.html", Files.readString(dir.resolve("reference/a.b.Foo/m2.html")));

		// Invalidate: method, class, package; save makes valid again
		assertEquals("0", run("-invalidate", "-method", "a.b.Foo.m1"));
		assertEquals("0", run("-invalidate", "-class", "a.b.Bar"));
		assertEquals(actualFiles + " reference/a.b.Bar/m.html reference/a.b.Bar/m.invalid reference/a.b.Foo/m1.html reference/a.b.Foo/m1.invalid"
				+ " reference/a.b.Foo/m2.html", files());
		assertEquals("0", run("-invalidate", "-package", "a.b"));
		assertTrue(Files.exists(dir.resolve("reference/a.b.Foo/m2.invalid")));
		assertEquals("0", run("-save", "-method", "a.b.Foo.m1"));
		assertTrue(!Files.exists(dir.resolve("reference/a.b.Foo/m1.invalid")));

		// Delete: method, class, package, and the results of test methods the class no longer has
		assertEquals("0", run("-delete", "-method", "a.b.Foo.m1"));
		assertEquals(actualFiles + " reference/a.b.Bar/m.html reference/a.b.Bar/m.invalid reference/a.b.Foo/m2.html reference/a.b.Foo/m2.invalid", files());
		assertEquals("0", run("-delete", "-class", "a.b.Foo"));
		assertEquals("0", run("-save", "-package", "a.b.c"));
		assertEquals("0", run("-delete", "-package", "a.b"));
		assertEquals(actualFiles + " reference/a.b.c.Baz/m.html", files());
		assertEquals("0", run("-save", "-class", "org.vellario.VellaRioTest"));
		assertEquals("0", run("-delete", "-missing", "org.vellario.VellaRioTest"));
		assertEquals(actualFiles + " reference/a.b.c.Baz/m.html reference/org.vellario.VellaRioTest/testCommands.html", files());

		// Wrong arguments
		assertTrue(run("-bogus", "-class", "a.b.Foo").startsWith("1VellaRio: Unknown option: -bogus"));
		assertTrue(run("-save", "-missing", "a.b.Foo").startsWith("1VellaRio: Unknown option: -missing"));
		assertTrue(run("-delete", "-missing", "a.b.Gone").startsWith("1VellaRio: java.lang.ClassNotFoundException: a.b.Gone"));
	}
}
