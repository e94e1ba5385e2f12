package org.vellario.ext.org.magicwerk.brownies.core.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

/**
 * Map for a few entries. Entries are kept in insertion order in a list and found by linear search,
 * which needs less memory than a hash map.
 */
public class SmallMap<K, V> extends AbstractMap<K, V> {

	final ArrayList<Entry<K, V>> entries = new ArrayList<>(4);

	public SmallMap() {
	}

	int indexOf(Object key) {
		for (int i = 0; i < entries.size(); i++) {
			if (Objects.equals(entries.get(i).getKey(), key)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public V get(Object key) {
		int index = indexOf(key);
		return (index == -1) ? null : entries.get(index).getValue();
	}

	@Override
	public boolean containsKey(Object key) {
		return indexOf(key) != -1;
	}

	@Override
	public V put(K key, V value) {
		int index = indexOf(key);
		if (index == -1) {
			entries.add(new SimpleEntry<>(key, value));
			return null;
		}
		return entries.get(index).setValue(value);
	}

	/**
	 * Removes all entries, then stores the key with the value, so the map afterwards holds this
	 * single entry.
	 */
	public void putAndClear(K key, V value) {
		entries.clear();
		put(key, value);
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return new AbstractSet<>() {
			@Override
			public Iterator<Entry<K, V>> iterator() {
				return entries.iterator();
			}

			@Override
			public int size() {
				return entries.size();
			}
		};
	}
}
