package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.vellario.ext.org.magicwerk.brownies.collections.exceptions.DuplicateKeyException;

/**
 * Collection whose elements are indexed by keys for fast lookup. It is the base of the keyed lists and sets
 * ({@link KeyList}, {@link Key1List}, {@link Key2List}, {@link Key1Set}, {@link Key2Set}).<br>
 * Key 0 is the element itself (an element set), keys 1 and 2 are mapped from the element by a function.
 * A primary key rejects a second element with the same key by a {@link DuplicateKeyException}.
 * Sets ignore an element equal to one already contained. Null elements and null keys are allowed.
 * A KeyCollection built with element count holds an element several times and counts them.
 */
public class KeyCollection<E> extends IList<E> {

	/** Index of one key: the elements by key, in order of addition */
	static class KeyMap<E> {
		final Function<? super E, ?> mapper;
		final boolean primary;
		final LinkedHashMap<Object, List<E>> map = new LinkedHashMap<>();

		KeyMap(Function<? super E, ?> mapper, boolean primary) {
			this.mapper = mapper;
			this.primary = primary;
		}

		Object key(E elem) {
			return mapper.apply(elem);
		}

		List<E> get(Object key) {
			List<E> list = map.get(key);
			return (list != null) ? list : Collections.emptyList();
		}

		void add(E elem) {
			map.computeIfAbsent(key(elem), k -> new ArrayList<>(1)).add(elem);
		}

		void remove(E elem) {
			Object key = key(elem);
			List<E> list = map.get(key);
			if (list != null) {
				list.remove(elem);
				if (list.isEmpty()) {
					map.remove(key);
				}
			}
		}
	}

	/** Configuration collected by the builders */
	static class Params {
		final Function<?, ?>[] mappers = new Function<?, ?>[3];
		final boolean[] primary = new boolean[3];
		boolean set;
		Collection<?> content;

		void withKey(int index, Function<?, ?> mapper, boolean primaryKey) {
			mappers[index] = mapper;
			primary[index] = primaryKey;
		}

		@SuppressWarnings("unchecked")
		<C extends KeyCollection<?>> C build(C coll) {
			coll.init(this);
			if (content != null) {
				((Collection<Object>) coll).addAll(content);
			}
			return coll;
		}
	}

	final ArrayList<E> elems = new ArrayList<>();
	@SuppressWarnings("unchecked")
	KeyMap<E>[] keyMaps = new KeyMap[3];
	/** True for sets: an element equal to a contained one is not added */
	boolean set;

	/**
	 * Builder for a {@link KeyCollection}.
	 */
	public static class Builder<E> {
		final Params params = new Params();

		/** Count the elements, so each distinct element is found fast */
		@SuppressWarnings("unchecked")
		public Builder<E> withElemCount(boolean count) {
			params.withKey(0, count ? Function.identity() : null, false);
			return this;
		}

		public KeyCollection<E> build() {
			return params.build(new KeyCollection<>());
		}
	}

	@SuppressWarnings("unchecked")
	void init(Params params) {
		elems.clear();
		set = params.set;
		for (int i = 0; i < keyMaps.length; i++) {
			Function<? super E, ?> mapper = (Function<? super E, ?>) params.mappers[i];
			if (i == 0 && mapper == null && set) {
				mapper = Function.identity();
			}
			keyMaps[i] = (mapper != null) ? new KeyMap<>(mapper, params.primary[i]) : null;
		}
	}

	/** @return empty collection of the same type and with the same keys */
	@SuppressWarnings("unchecked")
	<C extends KeyCollection<E>> C cropTo(C coll) {
		coll.set = set;
		for (int i = 0; i < keyMaps.length; i++) {
			coll.keyMaps[i] = (keyMaps[i] != null) ? new KeyMap<>(keyMaps[i].mapper, keyMaps[i].primary) : null;
		}
		return coll;
	}

	// Element access

	@Override
	public E get(int index) {
		return elems.get(index);
	}

	@Override
	public int size() {
		return elems.size();
	}

	@Override
	public boolean add(E elem) {
		return doAdd(elem);
	}

	/**
	 * Adds the element at the end. Subclasses may override it to check or skip elements.
	 * @return true if the element has been added, false if a set already contains it
	 */
	protected boolean doAdd(E elem) {
		return insert(elems.size(), elem);
	}

	@Override
	public void add(int index, E elem) {
		insert(index, elem);
	}

	boolean insert(int index, E elem) {
		if (set && contains(elem)) {
			return false;
		}
		checkKeys(elem);
		elems.add(index, elem);
		addKeys(elem);
		modCount++;
		return true;
	}

	void checkKeys(E elem) {
		for (KeyMap<E> km : keyMaps) {
			if (km != null && km.primary) {
				Object key = km.key(elem);
				if (km.map.containsKey(key)) {
					throw new DuplicateKeyException(key);
				}
			}
		}
	}

	void addKeys(E elem) {
		for (KeyMap<E> km : keyMaps) {
			if (km != null) {
				km.add(elem);
			}
		}
	}

	void removeKeys(E elem) {
		for (KeyMap<E> km : keyMaps) {
			if (km != null) {
				km.remove(elem);
			}
		}
	}

	@Override
	public E set(int index, E elem) {
		E old = elems.get(index);
		removeKeys(old);
		try {
			if (set && contains(elem)) {
				throw new DuplicateKeyException(elem);
			}
			checkKeys(elem);
		} catch (RuntimeException e) {
			addKeys(old);
			throw e;
		}
		elems.set(index, elem);
		addKeys(elem);
		return old;
	}

	@Override
	public E remove(int index) {
		E elem = elems.remove(index);
		removeKeys(elem);
		modCount++;
		return elem;
	}

	@Override
	public void clear() {
		elems.clear();
		for (KeyMap<E> km : keyMaps) {
			if (km != null) {
				km.map.clear();
			}
		}
		modCount++;
	}

	@Override
	public boolean contains(Object elem) {
		return (keyMaps[0] != null) ? keyMaps[0].map.containsKey(elem) : elems.contains(elem);
	}

	@Override
	public int indexOf(Object elem) {
		return contains(elem) ? elems.indexOf(elem) : -1;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int count(E elem) {
		return (keyMaps[0] != null) ? keyMaps[0].get(elem).size() : super.count(elem);
	}

	@Override
	public void sort(Comparator<? super E> comparator) {
		elems.sort(comparator);
		modCount++;
	}

	@Override
	public void reverse() {
		Collections.reverse(elems);
	}

	/** @return distinct elements */
	public Set<E> getDistinct() {
		return new LinkedHashSet<>(elems);
	}

	// Keys

	/** @return first element with the key, null if there is none */
	E getByKey(int index, Object key) {
		List<E> list = keyMaps[index].get(key);
		return list.isEmpty() ? null : list.get(0);
	}

	/** @return all elements with the key */
	IList<E> getAllByKey(int index, Object key) {
		return GapList.create(keyMaps[index].get(key));
	}

	/** @return keys of the elements, each once, in order of first addition */
	@SuppressWarnings("unchecked")
	<K> IList<K> getAllKeys(int index) {
		return (IList<K>) GapList.create(keyMaps[index].map.keySet());
	}

	/** @return distinct keys of the elements */
	@SuppressWarnings("unchecked")
	<K> Set<K> getDistinctKeys(int index) {
		return (Set<K>) new LinkedHashSet<>(keyMaps[index].map.keySet());
	}

	/** Removes all elements with the key and returns them */
	IList<E> removeAllByKey(int index, Object key) {
		IList<E> removed = getAllByKey(index, key);
		for (E elem : removed) {
			remove(elems.indexOf(elem));
		}
		return removed;
	}

	/**
	 * Replaces the element with the same key by elem or adds elem if there is none.
	 * @return replaced element or null
	 */
	E putByKey(int index, E elem) {
		E old = getByKey(index, keyMaps[index].key(elem));
		if (old != null) {
			return set(elems.indexOf(old), elem);
		}
		add(elem);
		return null;
	}

	/**
	 * Adds the element unless an element with the same key is contained.
	 * @return true if it has been added
	 */
	boolean addIfKeyAbsent(int index, E elem) {
		if (keyMaps[index].map.containsKey(keyMaps[index].key(elem))) {
			return false;
		}
		return add(elem);
	}
}
