package org.vellario.ext.org.magicwerk.brownies.core.collections;

/**
 * Formats a tree for assertions, e.g. "a[b[d], c]".
 */
public class TreeFormat {

	public static String format(Tree<?> tree) {
		return tree.value + (tree.children.isEmpty() ? "" : tree.children.map(TreeFormat::format).toString());
	}
}
