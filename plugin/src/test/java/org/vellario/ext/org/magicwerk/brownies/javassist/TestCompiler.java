package org.vellario.ext.org.magicwerk.brownies.javassist;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Compiles Java sources given as text into a class directory, for tests on bytecode.
 */
public class TestCompiler {

	/**
	 * Compile sources (with debug information) into the directory.
	 *
	 * @param dir class directory, the sources are written to its subdirectory "src"
	 * @param sources full class name followed by its source, repeated
	 */
	public static Path compile(Path dir, String... sources) {
		try {
			List<String> args = new ArrayList<>(List.of("-g", "-d", dir.toString()));
			for (int i = 0; i < sources.length; i += 2) {
				Path file = dir.resolve("src").resolve(sources[i].replace('.', '/') + ".java");
				Files.createDirectories(file.getParent());
				Files.writeString(file, sources[i + 1]);
				args.add(file.toString());
			}
			JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
			int rc = compiler.run(null, null, null, args.toArray(new String[0]));
			if (rc != 0) {
				throw new IllegalArgumentException("Compilation failed");
			}
			return dir;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
