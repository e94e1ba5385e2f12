package org.vellario.ext.org.magicwerk.brownies.core.collections;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * Tree whose nodes hold a key and a value. The children of a node are found by their keys.
 */
public class MapTree<K, V> extends TreeImpl<K, V, MapTree<K, V>> {

	/** Creates a root node with key and value null */
	public MapTree() {
	}

	public MapTree(K key, V value) {
		this.key = key;
		this.value = value;
	}

	/** @return first child node with the key, null if there is none */
	MapTree<K, V> getChildNode(K key) {
		for (MapTree<K, V> child : children) {
			if (Objects.equals(child.key, key)) {
				return child;
			}
		}
		return null;
	}

	/** @return copy of the tree below this node, keys and values are shared */
	public MapTree<K, V> copy() {
		MapTree<K, V> copy = new MapTree<>(key, value);
		for (MapTree<K, V> child : children) {
			copy.addNode(child.copy());
		}
		return copy;
	}

	/** Removes all nodes below this node whose value matches the predicate, with their children */
	public void removeValueIf(Predicate<? super V> predicate) {
		for (int i = children.size() - 1; i >= 0; i--) {
			MapTree<K, V> child = children.get(i);
			if (predicate.test(child.value)) {
				child.detach();
			} else {
				child.removeValueIf(predicate);
			}
		}
	}
}
