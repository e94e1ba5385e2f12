package org.vellario.ext.org.magicwerk.brownies.core.json;

import java.util.LinkedHashMap;
import java.util.StringJoiner;

/**
 * A Json object. Its members keep the order in which they were added.
 */
public class JsonObject extends JsonValue {

	final LinkedHashMap<String, JsonValue> members = new LinkedHashMap<>();

	/**
	 * Parse Json text of an object.
	 */
	public static JsonObject parse(String str) {
		return JsonParser.PARSER.parse(str, JsonObject.class);
	}

	/** Add member, replacing a member with the same key. */
	public JsonObject add(String key, JsonValue value) {
		members.put(key, value);
		return this;
	}

	/** Add member with a string value. */
	public JsonObject add(String key, String value) {
		return add(key, JsonPrimitive.of(value));
	}

	/** @return value of member with key, null if there is none */
	public JsonValue get(String key) {
		return members.get(key);
	}

	@Override
	public JsonObject copy() {
		JsonObject obj = new JsonObject();
		members.forEach((k, v) -> obj.add(k, v.copy()));
		return obj;
	}

	@Override
	public String toString() {
		StringJoiner buf = new StringJoiner(",", "{", "}");
		members.forEach((k, v) -> buf.add(JsonIo.Formatter.formatString(k) + ":" + v));
		return buf.toString();
	}
}
