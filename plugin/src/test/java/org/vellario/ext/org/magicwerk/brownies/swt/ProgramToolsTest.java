package org.vellario.ext.org.magicwerk.brownies.swt;

import static org.mockito.Mockito.mockStatic;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.display;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.program.Program;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

/**
 * S9: ProgramTools opens a file with the program the system registers for it.
 */
public class ProgramToolsTest {

	@TempDir
	Path dir;

	@Test
	public void testLaunch() throws Exception {
		display();
		Path file = Files.writeString(dir.resolve("notes.txt"), "text");
		String generic = file.toString().replace(File.separatorChar, '/');

		// The file is handed to SWT in the platform's form
		try (MockedStatic<Program> program = mockStatic(Program.class)) {
			ProgramTools.launch(generic);
			program.verify(() -> Program.launch(file.toString()));
		}

		// Without a desktop no program is registered for the file: nothing is started and nothing fails
		ProgramTools.launch(generic);
	}
}
