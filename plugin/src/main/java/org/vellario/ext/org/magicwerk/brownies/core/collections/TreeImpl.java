package org.vellario.ext.org.magicwerk.brownies.core.collections;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Node of a tree with a key, a value and an ordered list of child nodes.
 * Nodes are compared by identity.
 *
 * @param <K> type of keys
 * @param <V> type of values
 * @param <T> type of the nodes
 */
public abstract class TreeImpl<K, V, T extends TreeImpl<K, V, T>> {

	K key;
	V value;
	T parent;
	final IList<T> children = new GapList<>();

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}

	/** @return parent node, null for the root */
	public T getParent() {
		return parent;
	}

	public IList<T> getChildNodes() {
		return children;
	}

	/** @return true if the node has children */
	public boolean isBranch() {
		return !children.isEmpty();
	}

	/** @return values of the child nodes */
	public IList<V> getChildValues() {
		return children.map(TreeImpl::getValue);
	}

	/** Adds the node as last child, after detaching it from its former parent */
	public T addNode(T node) {
		return addNode(children.size(), node);
	}

	/** Adds the node as child at index, after detaching it from its former parent */
	@SuppressWarnings("unchecked")
	public T addNode(int index, T node) {
		node.detach();
		children.add(index, node);
		node.parent = (T) this;
		return node;
	}

	/** @return index of the child node, -1 if it is not a child */
	public int indexOfNode(T node) {
		return children.indexOf(node);
	}

	/** Removes this node from its parent */
	public void detach() {
		if (parent != null) {
			parent.children.remove(parent.indexOfNode(self()));
			parent = null;
		}
	}

	public void removeChildren() {
		for (T child : children) {
			child.parent = null;
		}
		children.clear();
	}

	@SuppressWarnings("unchecked")
	T self() {
		return (T) this;
	}

	/** @return the tree, one node per line, indented by depth */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		toString(buf, 0);
		return buf.toString();
	}

	void toString(StringBuilder buf, int depth) {
		buf.append("\t".repeat(depth));
		if (key != null) {
			buf.append(key).append(value != null ? ": " : "");
		}
		if (key == null || value != null) {
			buf.append(value);
		}
		buf.append('\n');
		for (T child : children) {
			child.toString(buf, depth + 1);
		}
	}
}
