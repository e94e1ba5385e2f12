package org.vellario.ext.org.magicwerk.brownies.core.collections;

import java.util.Objects;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Tree node with a value and an ordered list of child nodes.
 *
 * @param <E> type of values
 */
public class Tree<E> {

	E value;
	Tree<E> parent;
	final IList<Tree<E>> children = GapList.create();

	/** Create tree node with value null. */
	public Tree() {
	}

	/** Create tree node with specified value. */
	public Tree(E value) {
		this.value = value;
	}

	public E getValue() {
		return value;
	}

	/** @return parent node, null for a root */
	public Tree<E> getParent() {
		return parent;
	}

	/** @return true if the node has children */
	public boolean isBranch() {
		return !children.isEmpty();
	}

	/** @return values of the child nodes */
	public IList<E> getChildValues() {
		return children.map(Tree::getValue);
	}

	/**
	 * Add new child node with specified value.
	 * @return the new child node
	 */
	public Tree<E> addNode(E value) {
		return addNode(new Tree<>(value));
	}

	/**
	 * Add node as last child. The node is detached from its former parent.
	 * @return the added node
	 */
	public Tree<E> addNode(Tree<E> node) {
		return addNode(children.size(), node);
	}

	/**
	 * Add node as child at specified index. The node is detached from its former parent.
	 * @return the added node
	 */
	public Tree<E> addNode(int index, Tree<E> node) {
		node.detach();
		children.add(index, node);
		node.parent = this;
		return node;
	}

	/** Remove this node from its parent. */
	public void detach() {
		if (parent != null) {
			parent.children.remove(parent.indexOfNode(this));
			parent = null;
		}
	}

	/** @return index of node among the children, -1 if it is not a child */
	public int indexOfNode(Tree<E> node) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) == node) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return first node in this tree (this node or a descendant, depth first) with the value, null if none
	 */
	public Tree<E> getNodeByValue(E value) {
		if (Objects.equals(this.value, value)) {
			return this;
		}
		for (Tree<E> child : children) {
			Tree<E> node = child.getNodeByValue(value);
			if (node != null) {
				return node;
			}
		}
		return null;
	}
}
