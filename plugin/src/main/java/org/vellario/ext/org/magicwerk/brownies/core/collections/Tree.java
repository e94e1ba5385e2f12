package org.vellario.ext.org.magicwerk.brownies.core.collections;

import java.util.Objects;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Tree whose nodes hold a value (and no key).
 */
public class Tree<E> extends TreeImpl<Object, E, Tree<E>> {

	/** Creates a root node with value null */
	public Tree() {
	}

	public Tree(E value) {
		this.value = value;
	}

	/** Adds a new node with the value as last child and returns it */
	public Tree<E> addNode(E value) {
		return addNode(new Tree<>(value));
	}

	/** @return child node with the value, null if there is none */
	public Tree<E> getNodeByValue(E value) {
		for (Tree<E> child : children) {
			if (Objects.equals(child.value, value)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * @param inclRoot true to include the value of the root node if it has no children
	 * @return values of the nodes without children, in depth-first order
	 */
	public IList<E> getLeafValues(boolean inclRoot) {
		IList<E> values = new GapList<>();
		if (isBranch()) {
			for (Tree<E> child : children) {
				values.addAll(child.getLeafValues(true));
			}
		} else if (inclRoot) {
			values.add(value);
		}
		return values;
	}
}
