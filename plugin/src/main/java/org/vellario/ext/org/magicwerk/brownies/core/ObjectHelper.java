package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

/**
 * Implementation of equals(), hashCode() and toString() from the values returned by getters.
 */
public class ObjectHelper {

	/** A getter with a name, used by {@link ObjectHelper#implToString}. */
	public static class Getter<T> {
		final String name;
		final Function<? super T, ?> func;

		Getter(String name, Function<? super T, ?> func) {
			this.name = name;
			this.func = func;
		}
	}

	public static <T> Getter<T> getter(String name, Function<? super T, ?> func) {
		return new Getter<>(name, func);
	}

	/**
	 * Returns true if both objects are the same, or have the same class and all getters return equal values.
	 */
	@SafeVarargs
	public static <T> boolean implEquals(T obj, Object that, Function<? super T, ?>... getters) {
		if (obj == that) {
			return true;
		}
		if (that == null || obj.getClass() != that.getClass()) {
			return false;
		}
		@SuppressWarnings("unchecked")
		T other = (T) that;
		for (Function<? super T, ?> getter : getters) {
			if (!Objects.equals(getter.apply(obj), getter.apply(other))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the hash code of the values returned by the getters.
	 */
	@SafeVarargs
	public static <T> int implHashCode(T obj, Function<? super T, ?>... getters) {
		return Arrays.hashCode(Arrays.stream(getters).map(g -> g.apply(obj)).toArray());
	}

	/**
	 * Returns a string like "Name [a=1, b=x]" with the values returned by the getters.
	 */
	@SafeVarargs
	public static <T> String implToString(T obj, Getter<? super T>... getters) {
		StringBuilder buf = new StringBuilder(obj.getClass().getSimpleName()).append(" [");
		for (int i = 0; i < getters.length; i++) {
			if (i > 0) {
				buf.append(", ");
			}
			buf.append(getters[i].name).append('=').append(getters[i].func.apply(obj));
		}
		return buf.append(']').toString();
	}
}
