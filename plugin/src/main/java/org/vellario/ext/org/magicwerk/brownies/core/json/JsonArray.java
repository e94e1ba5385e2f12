/*
 * Holds JSON values in insertion order. add returns the array itself so calls can be chained, and
 * copy builds a new array from each value's own copy.
 */
package org.vellario.ext.org.magicwerk.brownies.core.json;

import java.util.ArrayList;
import java.util.StringJoiner;

/**
 * A Json array.
 */
public class JsonArray extends JsonValue {

	final ArrayList<JsonValue> values = new ArrayList<>();

	public JsonArray add(JsonValue value) {
		values.add(value);
		return this;
	}

	/** @return number of values */
	public int size() {
		return values.size();
	}

	/** @return value at index */
	public JsonValue get(int index) {
		return values.get(index);
	}

	@Override
	public JsonArray copy() {
		JsonArray arr = new JsonArray();
		values.forEach(v -> arr.add(v.copy()));
		return arr;
	}

	@Override
	public String toString() {
		// An empty array gives "[]". Values printing as 1 and 2 give "[1,2]", with no spaces.
		StringJoiner buf = new StringJoiner(",", "[", "]");
		values.forEach(v -> buf.add(v.toString()));
		return buf.toString();
	}
}
