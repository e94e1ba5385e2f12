package org.vellario.ext.org.magicwerk.brownies.core.collections;

import java.util.List;

/**
 * Splits an element into the path of keys under which it is stored in a tree, see {@link TreeTools#createMapTree}.
 */
@FunctionalInterface
public interface ISplitter<E, K> {

	List<K> split(E elem);
}
