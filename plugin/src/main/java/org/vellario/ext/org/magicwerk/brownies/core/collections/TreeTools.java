package org.vellario.ext.org.magicwerk.brownies.core.collections;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Tools for trees ({@link Tree}, {@link MapTree}).
 */
public class TreeTools {

	/**
	 * Creates a tree with a root node with key and value null: each element is stored in the node reached
	 * from the root by the path of keys the splitter returns. Missing nodes on the path are created with value null.
	 * If that node already holds an element, a sibling node with the same key is added for it.
	 */
	public static <E, K> MapTree<K, E> createMapTree(Collection<E> elems, ISplitter<E, K> splitter) {
		MapTree<K, E> root = new MapTree<>();
		for (E elem : elems) {
			MapTree<K, E> node = root;
			List<K> keys = splitter.split(elem);
			for (K key : keys) {
				MapTree<K, E> child = node.getChildNode(key);
				node = (child != null) ? child : node.addNode(new MapTree<>(key, null));
			}
			if (node.value != null && node != root) {
				node = node.parent.addNode(new MapTree<>(node.key, null));
			}
			node.value = elem;
		}
		return root;
	}

	/** @return tree with the elements as chain: the first is the root, each further one the child of the one before */
	public static <E> Tree<E> createTree(List<E> elems) {
		if (elems.isEmpty()) {
			return new Tree<>();
		}
		Tree<E> root = new Tree<>(elems.get(0));
		Tree<E> node = root;
		for (int i = 1; i < elems.size(); i++) {
			node = node.addNode(elems.get(i));
		}
		return root;
	}

	/**
	 * Merges the nodes of add into tree: a node whose parent already has a child with the same value is merged
	 * into that child, else a new node is added. add is not changed.
	 *
	 * @param asChild true to merge the root of add as a child of the root of tree,
	 * 		false to merge only its children (the two roots are taken as the same node)
	 */
	public static <E> void merge(Tree<E> tree, Tree<E> add, boolean asChild) {
		if (asChild) {
			mergeNode(tree, add);
		} else {
			for (Tree<E> child : add.children) {
				mergeNode(tree, child);
			}
		}
	}

	static <E> void mergeNode(Tree<E> parent, Tree<E> node) {
		Tree<E> target = parent.getNodeByValue(node.value);
		if (target == null) {
			target = parent.addNode(node.value);
		}
		for (Tree<E> child : node.children) {
			mergeNode(target, child);
		}
	}

	/**
	 * Reduces the tree by joining each chain of nodes having a single child into one node,
	 * which holds the keys and values of the joined nodes. The root is not joined with its child.
	 *
	 * @param reduceLeaves true to join a single child also if it is a leaf
	 */
	public static <K, V> MapTree<IList<K>, IList<V>> reduce(MapTree<K, V> tree, boolean reduceLeaves) {
		MapTree<IList<K>, IList<V>> root = new MapTree<>(GapList.create(tree.key), GapList.create(tree.value));
		for (MapTree<K, V> child : tree.children) {
			root.addNode(reduceNode(child, reduceLeaves));
		}
		return root;
	}

	static <K, V> MapTree<IList<K>, IList<V>> reduceNode(MapTree<K, V> node, boolean reduceLeaves) {
		IList<K> keys = GapList.create(node.key);
		IList<V> values = GapList.create(node.value);
		while (node.children.size() == 1 && (reduceLeaves || node.children.get(0).isBranch())) {
			node = node.children.get(0);
			keys.add(node.key);
			values.add(node.value);
		}
		MapTree<IList<K>, IList<V>> reduced = new MapTree<>(keys, values);
		for (MapTree<K, V> child : node.children) {
			reduced.addNode(reduceNode(child, reduceLeaves));
		}
		return reduced;
	}

	/**
	 * Visits the node and then the nodes below it, depth-first. The visitor may change the node and its children.
	 */
	@SuppressWarnings("rawtypes")
	public static void traverse(MapTree<?, ?> tree, Consumer<MapTree> visitor) {
		visitor.accept(tree);
		for (MapTree<?, ?> child : GapList.create(tree.children)) {
			traverse(child, visitor);
		}
	}

	/** @return number of values in the node and the nodes below it matching the predicate */
	public static <V> int count(TreeImpl<?, V, ?> node, Predicate<? super V> predicate) {
		int count = predicate.test(node.value) ? 1 : 0;
		for (TreeImpl<?, V, ?> child : node.children) {
			count += count(child, predicate);
		}
		return count;
	}

	/** @return most specific class all non-null values in the tree are instances of, Object if there are none */
	public static Class<?> getCommonType(TreeImpl<?, ?, ?> tree) {
		Class<?> type = getCommonType(tree, null);
		return (type != null) ? type : Object.class;
	}

	static Class<?> getCommonType(TreeImpl<?, ?, ?> node, Class<?> type) {
		if (node.value != null) {
			Class<?> c = node.value.getClass();
			if (type == null) {
				type = c;
			} else {
				while (!type.isAssignableFrom(c)) {
					type = type.getSuperclass();
				}
			}
		}
		for (TreeImpl<?, ?, ?> child : node.children) {
			type = getCommonType(child, type);
		}
		return type;
	}
}
