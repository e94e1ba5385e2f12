package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.io.File;
import java.nio.file.Path;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Immutable path of a file or directory.
 * Both '/' and '\' are accepted as separators; the path is kept with '/', without empty or "." elements and
 * without trailing separator. The current directory is ".".
 */
public class FilePath {

	final String path;

	FilePath(String path) {
		this.path = path;
	}

	public static FilePath of(String path) {
		return new FilePath(normalize(path));
	}

	public static FilePath of(String dir, String name) {
		return of(dir).get(name);
	}

	public static FilePath of(Path path) {
		return of(path.toString());
	}

	static String normalize(String path) {
		String p = path.replace('\\', '/');
		boolean abs = p.startsWith("/");
		StringBuilder buf = new StringBuilder(abs ? "/" : "");
		for (String elem : p.split("/")) {
			if (elem.isEmpty() || elem.equals(".")) {
				continue;
			}
			if (buf.length() > (abs ? 1 : 0)) {
				buf.append('/');
			}
			buf.append(elem);
		}
		return (buf.length() == 0) ? "." : buf.toString();
	}

	/**
	 * Returns the path of the given file or directory within this directory.
	 */
	public FilePath get(String name) {
		if (path.equals(".")) {
			return of(name);
		}
		return of(path + "/" + name);
	}

	/**
	 * Returns the path of the given relative path within this directory.
	 */
	public FilePath add(FilePath relPath) {
		return get(relPath.path);
	}

	/**
	 * Returns the path with a different last element, i.e. the path of name in the parent directory.
	 */
	public FilePath getSibling(String name) {
		FilePath parent = getParent();
		return (parent != null) ? parent.get(name) : of(name);
	}

	/**
	 * Returns the parent directory, or null if the path has only one element.
	 */
	public FilePath getParent() {
		int pos = path.lastIndexOf('/');
		if (pos == -1 || path.equals("/")) {
			return null;
		}
		return new FilePath((pos == 0) ? "/" : path.substring(0, pos));
	}

	/**
	 * Returns the given path relative to this directory, e.g. "b/c" for "a/b/c" relative to "a".
	 * A path equal to this one gives ".".
	 */
	public FilePath relativize(FilePath other) {
		if (other.path.equals(path)) {
			return of(".");
		}
		if (path.equals(".") && !other.path.startsWith("/")) {
			return other;
		}
		String prefix = path.endsWith("/") ? path : path + "/";
		CheckTools.check(other.path.startsWith(prefix), "Path {} is not within {}", other, this);
		return new FilePath(other.path.substring(prefix.length()));
	}

	/**
	 * Returns this path without the given trailing path, e.g. "a/b" for "a/b/c/d" without "c/d".
	 */
	public FilePath remove(FilePath tail) {
		if (tail.path.equals(path)) {
			return of(".");
		}
		CheckTools.check(path.endsWith("/" + tail.path), "Path {} does not end with {}", this, tail);
		String head = path.substring(0, path.length() - tail.path.length() - 1);
		return of(head.isEmpty() ? "/" : head);
	}

	/**
	 * Returns true for the empty (current) path ".".
	 */
	public boolean isEmpty() {
		return path.equals(".");
	}

	/**
	 * Returns the last element of the path.
	 */
	public String getName() {
		return PathTools.getName(path);
	}

	/**
	 * Returns the path with '/' as separator.
	 */
	public String getFilePath() {
		return path;
	}

	/**
	 * Returns the path with the separator of the platform.
	 */
	public String getPath() {
		return path.replace('/', File.separatorChar);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof FilePath) && ((FilePath) obj).path.equals(path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path;
	}
}
