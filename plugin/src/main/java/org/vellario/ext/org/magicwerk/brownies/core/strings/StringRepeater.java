package org.vellario.ext.org.magicwerk.brownies.core.strings;

import java.util.ArrayList;

/**
 * Creates strings made of a repeated string, e.g. indentations. Created strings are cached.
 */
public class StringRepeater {

	final String str;
	final ArrayList<String> cache = new ArrayList<>();

	public StringRepeater(String str) {
		this.str = str;
		cache.add("");
	}

	/**
	 * @return string repeated num times
	 */
	public synchronized String repeat(int num) {
		while (cache.size() <= num) {
			cache.add(cache.get(cache.size() - 1) + str);
		}
		return cache.get(num);
	}
}
