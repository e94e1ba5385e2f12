/*
 * STAND-IN: the program org.vellario.VellaRio is brought by the user's project, not by this repository.
 * This small stand-in is written from the arguments the plug-in's VellaRioLauncher passes, and does the
 * file work on the output folder, so the plug-in's save, delete and invalidate commands can be run.
 */
package org.vellario;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Saves, deletes or invalidates reference results in the output folder:
 * <pre>
 * -save|-delete|-invalidate -dir &lt;dir&gt; -package &lt;pkg&gt; | -class &lt;class&gt; | -method &lt;class&gt;.&lt;method&gt; | -missing &lt;class&gt;
 * </pre>
 * Save copies the selected actual results to the reference ones, delete removes the selected reference results,
 * invalidate marks them invalid. -missing (delete only) selects the class's reference results whose test method
 * the class, looked up on the classpath, no longer has. A package selects its classes, not those of subpackages.
 * The files are those of the plug-in's BrowserSupport:
 * <pre>
 * &lt;dir&gt;/actual/&lt;class&gt;/&lt;method&gt;.html
 * &lt;dir&gt;/reference/&lt;class&gt;/&lt;method&gt;.html
 * &lt;dir&gt;/reference/&lt;class&gt;/&lt;method&gt;.invalid
 * </pre>
 * Exits with 1 and a message on a wrong argument.
 */
public class VellaRio {
	static final String USAGE = "Usage: -save|-delete|-invalidate -dir <dir> -package <pkg>|-class <class>|-method <class>.<method>|-missing <class>";

	public static void main(String[] args) {
		try {
			run(args);
		} catch (IllegalArgumentException | IOException | ClassNotFoundException e) {
			System.err.println("VellaRio: " + (e instanceof IllegalArgumentException ? e.getMessage() : e));
			System.exit(1);
		}
	}

	static void run(String[] args) throws IOException, ClassNotFoundException {
		String command = (args.length > 0) ? args[0] : "";
		if (!List.of("-save", "-delete", "-invalidate").contains(command)) {
			throw new IllegalArgumentException("Unknown option: " + command + "\n" + USAGE);
		}
		if (args.length != 5 || !args[1].equals("-dir")) {
			throw new IllegalArgumentException(USAGE);
		}
		Path dir = Path.of(args[2]);
		String scope = args[3];
		String name = args[4];
		if (!List.of("-package", "-class", "-method").contains(scope) && !(scope.equals("-missing") && command.equals("-delete"))) {
			throw new IllegalArgumentException("Unknown option: " + scope + "\n" + USAGE);
		}

		// Save takes the actual results, the others work on the reference results
		List<Path> files = select(dir.resolve(command.equals("-save") ? "actual" : "reference"), scope, name);
		if (files.isEmpty()) {
			System.out.println("No results selected");
		}
		for (Path file : files) {
			Path classDir = dir.resolve("reference").resolve(file.getParent().getFileName());
			Path ref = classDir.resolve(file.getFileName());
			String test = classDir.getFileName() + "." + methodName(file);
			Path invalid = classDir.resolve(methodName(file) + ".invalid");
			if (command.equals("-save")) {
				Files.createDirectories(classDir);
				Files.copy(file, ref, StandardCopyOption.REPLACE_EXISTING);
				Files.deleteIfExists(invalid);
			} else if (command.equals("-delete")) {
				Files.delete(ref);
				Files.deleteIfExists(invalid);
				try (Stream<Path> rest = Files.list(classDir)) {
					if (rest.findAny().isEmpty()) {
						Files.delete(classDir);
					}
				}
			} else if (!Files.exists(invalid)) {
				Files.createFile(invalid);
			}
			System.out.println(command.substring(1) + " " + test);
		}
	}

	static String methodName(Path file) {
		String fileName = file.getFileName().toString();
		return fileName.substring(0, fileName.length() - ".html".length());
	}

	/**
	 * Returns the results in the folder ("actual" or "reference") which the scope selects.
	 */
	static List<Path> select(Path from, String scope, String name) throws IOException, ClassNotFoundException {
		List<Path> classDirs = new ArrayList<>();
		String method = null;
		if (scope.equals("-package")) {
			if (Files.isDirectory(from)) {
				try (Stream<Path> list = Files.list(from)) {
					list.filter(d -> packageName(d.getFileName().toString()).equals(name)).forEach(classDirs::add);
				}
			}
		} else if (scope.equals("-method")) {
			int dot = name.lastIndexOf('.');
			classDirs.add(from.resolve(name.substring(0, dot)));
			method = name.substring(dot + 1);
		} else {
			classDirs.add(from.resolve(name));
		}

		Set<String> methods = scope.equals("-missing") ? getMethodNames(Class.forName(name, false, VellaRio.class.getClassLoader())) : null;
		List<Path> files = new ArrayList<>();
		for (Path classDir : classDirs) {
			if (!Files.isDirectory(classDir)) {
				continue;
			}
			try (Stream<Path> list = Files.list(classDir)) {
				for (Path file : (Iterable<Path>) list.sorted()::iterator) {
					if (file.toString().endsWith(".html") && (method == null || methodName(file).equals(method))
							&& (methods == null || !methods.contains(methodName(file)))) {
						files.add(file);
					}
				}
			}
		}
		return files;
	}

	static String packageName(String className) {
		int dot = className.lastIndexOf('.');
		return (dot == -1) ? "" : className.substring(0, dot);
	}

	/**
	 * Returns the names of the methods the class declares or inherits.
	 */
	static Set<String> getMethodNames(Class<?> clazz) {
		Set<String> names = new HashSet<>();
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				names.add(m.getName());
			}
		}
		return names;
	}
}
