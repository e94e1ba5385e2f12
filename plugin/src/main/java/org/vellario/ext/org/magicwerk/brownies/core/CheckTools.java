package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.function.Predicate;

/**
 * Checks of arguments and states which throw an {@link IllegalArgumentException} if they fail.<br>
 * Messages are formatted like log messages: each "{}" is replaced by the next argument.
 */
public class CheckTools {

	public static void check(boolean condition) {
		if (!condition) {
			throw error("Check failed");
		}
	}

	public static void check(boolean condition, String msg, Object... args) {
		if (!condition) {
			throw error(msg, args);
		}
	}

	public static <T> T checkNonNull(T value) {
		return checkNonNull(value, "Value is null");
	}

	public static <T> T checkNonNull(T value, String msg, Object... args) {
		if (value == null) {
			throw error(msg, args);
		}
		return value;
	}

	/**
	 * Always throws the error, so it can be used as a statement.
	 * The declared return type allows callers to write "throw CheckTools.error(...)".
	 */
	public static IllegalArgumentException error(String msg, Object... args) {
		throw new IllegalArgumentException(format(msg, args));
	}

	static String format(String msg, Object... args) {
		StringBuilder buf = new StringBuilder();
		int start = 0;
		for (Object arg : args) {
			int pos = msg.indexOf("{}", start);
			if (pos == -1) {
				break;
			}
			buf.append(msg, start, pos).append(arg);
			start = pos + 2;
		}
		return buf.append(msg.substring(start)).toString();
	}

	/**
	 * Check of values against a predicate, e.g. {@code Check.of(predicate).check(value)}.
	 *
	 * @param <T> type of checked values
	 */
	public static class Check<T> {
		private final Predicate<? super T> predicate;

		Check(Predicate<? super T> predicate) {
			this.predicate = predicate;
		}

		public static <T> Check<T> of(Predicate<? super T> predicate) {
			return new Check<>(predicate);
		}

		/**
		 * @param value value to check
		 * @throws IllegalArgumentException if the value fails the predicate
		 */
		public void check(T value) {
			if (!predicate.test(value)) {
				throw error("Check failed for value: {}", value);
			}
		}
	}
}
