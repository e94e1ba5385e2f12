package org.vellario.ext.org.magicwerk.brownies.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * S9: ProgramTools opens a file with the program the system registers for its type. The test registers its own
 * program for text/plain in private XDG directories, which the desktop lookup reads when a process starts: so the
 * launch runs in a new JVM started with them, and the program writes the file it was given to a marker file.
 */
public class ProgramToolsTest {

	/** Entry point of the JVM started by the test */
	public static void main(String[] args) {
		ProgramTools.launch(args[0]);
	}

	@Test
	public void testLaunch(@TempDir Path dir) throws Exception {
		Path marker = dir.resolve("opened");
		Path apps = Files.createDirectories(dir.resolve("data/applications"));
		Files.writeString(apps.resolve("marker.desktop"), "[Desktop Entry]\nType=Application\nName=Marker\n"
				+ "Exec=sh -c 'echo \"$1\" > " + marker + "' marker %f\nMimeType=text/plain;\n");
		Path config = Files.createDirectories(dir.resolve("config"));
		Files.writeString(config.resolve("mimeapps.list"), "[Default Applications]\ntext/plain=marker.desktop\n");
		Path file = Files.writeString(dir.resolve("notes.txt"), "notes");

		// The path in the other separator's form is converted to the platform's
		String path = dir.toString() + (File.separatorChar == '/' ? '\\' : '/') + "notes.txt";
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), ProgramToolsTest.class.getName(), path).inheritIO();
		pb.environment().put("XDG_DATA_HOME", dir.resolve("data").toString());
		pb.environment().put("XDG_CONFIG_HOME", config.toString());
		Process p = pb.start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());

		long end = System.currentTimeMillis() + 10_000;
		while (!Files.exists(marker) || Files.size(marker) == 0) {
			assertTrue(System.currentTimeMillis() < end, "Program not launched");
			Thread.sleep(50);
		}
		assertEquals(file.toString(), Files.readString(marker).trim());
	}
}
