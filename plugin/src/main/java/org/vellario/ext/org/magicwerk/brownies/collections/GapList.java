package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.ArrayList;
import java.util.Collection;

/**
 * General purpose list, the elements are held in an {@link ArrayList}.
 */
public class GapList<E> extends IList<E> {

	@SuppressWarnings("rawtypes")
	static final IList EMPTY = new GapList<>().unmodifiableList();

	final ArrayList<E> list;

	public GapList() {
		list = new ArrayList<>();
	}

	public GapList(int capacity) {
		list = new ArrayList<>(capacity);
	}

	/** @return immutable empty list */
	@SuppressWarnings("unchecked")
	public static <E> IList<E> EMPTY() {
		return EMPTY;
	}

	/** @return new list with the elements */
	@SafeVarargs
	public static <E> GapList<E> create(E... elems) {
		GapList<E> list = new GapList<>(elems.length);
		for (E e : elems) {
			list.add(e);
		}
		return list;
	}

	/** @return new list with the elements of the collection */
	public static <E> GapList<E> create(Collection<? extends E> coll) {
		GapList<E> list = new GapList<>(coll.size());
		list.addAll(coll);
		return list;
	}

	@Override
	public GapList<E> copy() {
		return create(this);
	}

	@Override
	public E get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public E set(int index, E elem) {
		return list.set(index, elem);
	}

	@Override
	public void add(int index, E elem) {
		modCount++;
		list.add(index, elem);
	}

	@Override
	public E remove(int index) {
		modCount++;
		return list.remove(index);
	}

	@Override
	public void clear() {
		modCount++;
		list.clear();
	}
}
