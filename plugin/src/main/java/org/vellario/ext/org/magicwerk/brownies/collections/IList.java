package org.vellario.ext.org.magicwerk.brownies.collections;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.RandomAccess;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * List with the operations of {@link java.util.List}, the deque-style access at both ends
 * (getFirst, peek, removeLast, ...) and functional helpers (filter, map, ...).<br>
 * Subclasses hold the elements and implement get, size, set, add(int, E) and remove(int).
 * Lists returned by filter, map and copy are {@link GapList}s.
 */
public abstract class IList<E> extends AbstractList<E> implements RandomAccess {

	// Deque-style access

	/** @return first element, throws {@link NoSuchElementException} if the list is empty */
	public E getFirst() {
		checkNonEmpty();
		return get(0);
	}

	/** @return last element, throws {@link NoSuchElementException} if the list is empty */
	public E getLast() {
		checkNonEmpty();
		return get(size() - 1);
	}

	/** @return first element or null if the list is empty */
	public E peek() {
		return peekFirst();
	}

	/** @return first element or null if the list is empty */
	public E peekFirst() {
		return isEmpty() ? null : get(0);
	}

	public void addFirst(E elem) {
		add(0, elem);
	}

	/** Removes and returns the first element, throws {@link NoSuchElementException} if the list is empty */
	public E removeFirst() {
		checkNonEmpty();
		return remove(0);
	}

	/** Removes and returns the last element, throws {@link NoSuchElementException} if the list is empty */
	public E removeLast() {
		checkNonEmpty();
		return remove(size() - 1);
	}

	void checkNonEmpty() {
		if (isEmpty()) {
			throw new NoSuchElementException();
		}
	}

	// Queries

	/** @return the only element of the list, throws if the list has not exactly one element */
	public E getSingle() {
		CheckTools.check(size() == 1, "List must contain exactly one element but has {}", size());
		return get(0);
	}

	/** @return true if an element matches the predicate */
	public boolean containsIf(Predicate<? super E> predicate) {
		for (int i = 0; i < size(); i++) {
			if (predicate.test(get(i))) {
				return true;
			}
		}
		return false;
	}

	/** @return number of elements equal to elem */
	public int count(E elem) {
		int count = 0;
		for (int i = 0; i < size(); i++) {
			if (java.util.Objects.equals(elem, get(i))) {
				count++;
			}
		}
		return count;
	}

	@SuppressWarnings("unchecked")
	public <T> T[] toArray(Class<T> type) {
		T[] array = (T[]) Array.newInstance(type, size());
		return toArray(array);
	}

	// Changes

	/**
	 * Adds the element if the list does not contain it yet.
	 * @return true if it has been added
	 */
	public boolean addIfAbsent(E elem) {
		if (contains(elem)) {
			return false;
		}
		return add(elem);
	}

	/**
	 * Sets the element at index, or adds it if index is the size of the list.
	 * @return element previously at index, null if it has been added
	 */
	public E put(int index, E elem) {
		if (index == size()) {
			add(elem);
			return null;
		}
		return set(index, elem);
	}

	/** Clears the list and fills it with the elements */
	@SafeVarargs
	public final void initArray(E... elems) {
		clear();
		Collections.addAll(this, elems);
	}

	/** Clears the list and fills it with len times elem */
	public void initMult(int len, E elem) {
		clear();
		resize(len, elem);
	}

	/** Changes the size of the list: removes elements at the end or adds elem to reach len */
	public void resize(int len, E elem) {
		while (size() > len) {
			remove(size() - 1);
		}
		while (size() < len) {
			add(elem);
		}
	}

	/** Reverses the order of the elements in place */
	public void reverse() {
		Collections.reverse(this);
	}

	/** Replaces each element by the result of the operator */
	public void transform(UnaryOperator<E> op) {
		replaceAll(op);
	}

	// Derived lists

	/** @return copy of the list (a {@link GapList}) */
	public IList<E> copy() {
		GapList<E> list = new GapList<>(size());
		list.addAll(this);
		return list;
	}

	/** @return new list with the elements matching the predicate */
	public IList<E> filter(Predicate<? super E> predicate) {
		GapList<E> list = new GapList<>();
		for (int i = 0; i < size(); i++) {
			E e = get(i);
			if (predicate.test(e)) {
				list.add(e);
			}
		}
		return list;
	}

	/** Same as {@link #filter} */
	public IList<E> filteredList(Predicate<? super E> predicate) {
		return filter(predicate);
	}

	/** @return new list with each element mapped by the function */
	public <R> IList<R> map(Function<? super E, ? extends R> func) {
		GapList<R> list = new GapList<>(size());
		for (int i = 0; i < size(); i++) {
			list.add(func.apply(get(i)));
		}
		return list;
	}

	/** Same as {@link #map} */
	public <R> IList<R> mappedList(Function<? super E, ? extends R> func) {
		return map(func);
	}

	/** @return new list with the elements matching the predicate, mapped by the function */
	public <R> IList<R> filterMap(Predicate<? super E> predicate, Function<? super E, ? extends R> func) {
		GapList<R> list = new GapList<>();
		for (int i = 0; i < size(); i++) {
			E e = get(i);
			if (predicate.test(e)) {
				list.add(func.apply(e));
			}
		}
		return list;
	}

	/** @return read-only view of this list */
	public IList<E> unmodifiableList() {
		IList<E> list = this;
		return new IList<E>() {
			@Override
			public E get(int index) {
				return list.get(index);
			}

			@Override
			public int size() {
				return list.size();
			}
		};
	}
}
