/*
 * Wraps a single scalar value such as a number, boolean, string or null in the JsonValue
 * hierarchy, refusing another JsonValue at construction. Typed access goes through get(Class),
 * which checks the held value's class against the request. toString renders the value through one
 * static formatter shared by all instances, JSON style by default, while equality and hash code
 * depend only on the held value.
 */
package org.vellario.ext.org.magicwerk.brownies.core.json;

import java.util.function.Function;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.TypeTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTypes;

/**
 * A Json value.
 * 
 */
public class JsonPrimitive extends JsonValue {

	// --------------------------------------------------------------------------
	// Static
	// --------------------------------------------------------------------------

	public static boolean isPrimitive(Object obj) {
		// null counts as primitive, so isPrimitive(null) is true without any class check.
		return obj == null || isPrimitiveType(obj.getClass());
	}

	public static boolean isPrimitiveType(Class<?> clazz) {
		return ReflectTypes.isValue(clazz) || clazz == String.class;
	}

	/**
	 * Each call builds a new instance, so a later set on one result does not affect another.
	 */
	public static JsonPrimitive NULL() {
		return new JsonPrimitive(null);
	}

	public static JsonPrimitive TRUE() {
		return new JsonPrimitive(true);
	}

	public static JsonPrimitive FALSE() {
		return new JsonPrimitive(false);
	}

	static final Function<Object, String> FORMATTER_JSON = value -> {
		if (value == null) {
			return "null";
		} else if (value instanceof Number || value instanceof Boolean) {
			return TypeTools.format(value);
		} else {
			// value is String or else primitive
			return JsonIo.Formatter.formatString(value.toString());
		}
	};

	/**
	 * Unlike the JSON formatter, only String values are quoted here; other non-null values, such
	 * as a Character, are left to TypeTools.format.
	 */
	static final Function<Object, String> FORMATTER_JAVA = value -> {
		if (value == null) {
			return "null";
		} else if (value instanceof String) {
			return JsonIo.Formatter.formatString((String) value);
		} else {
			return TypeTools.format(value);
		}
	};

	/** Default formatter (JSON compliant formatting) */
	static Function<Object, String> formatter = FORMATTER_JSON;

	// --------------------------------------------------------------------------
	// Instance
	// --------------------------------------------------------------------------

	Object value;

	//
	// Object creation
	//

	public static JsonPrimitive of(Object value) {
		return new JsonPrimitive(value);
	}

	public JsonPrimitive(Object value) {
		// Allowed value types : primitives, String (but not JsonValue)
		CheckTools.check(!(value instanceof JsonValue), "value must not be of type JsonValue");
		this.value = value;
	}

	@Override
	public JsonPrimitive copy() {
		return new JsonPrimitive(value);
	}

	@Override
	public JsonPrimitive crop() {
		return (JsonPrimitive) super.crop();
	}

	//
	// Getters/Setters
	//

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get() {
		return (T) value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Class<T> clazz) {
		// Requesting a JsonValue type yields this wrapper when compatible, as for
		// get(JsonPrimitive.class); an incompatible type gives null if the value is null and an
		// error otherwise.
		if (JsonValue.class.isAssignableFrom(clazz)) {
			// Example: JsonObject, JsonPrimitive
			if (clazz.isAssignableFrom(getClass())) {
				return (T) this;
			}
			if (value == null) {
				return null;
			}
			throw CheckTools.error("Expected class {}, found {}", clazz, getClass());
		}
		// For other classes the value must be an instance: a value of 5 gives 5 for
		// get(Integer.class) but fails for get(String.class), and a null value returns null for
		// any class.
		if (value != null && !clazz.isAssignableFrom(value.getClass())) {
			throw CheckTools.error("Expected class {}, found {}", clazz, value.getClass());
		}
		return (T) value;
	}

	public void set(Object value) {
		this.value = value;
	}

	//
	// Standard object methods
	//

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof JsonPrimitive)) {
			return false;
		}
		JsonPrimitive that = (JsonPrimitive) obj;
		// Two wrappers are equal when their held values are equal by ObjectTools.equals, the same
		// basis hashCode uses below.
		return ObjectTools.equals(this.value, that.value);
	}

	@Override
	public int hashCode() {
		return ObjectTools.hashCode(value);
	}

	/** Return formatting according to {@link #formatter} */
	@Override
	public String toString() {
		// Output follows the static formatter, so switching it to FORMATTER_JAVA changes toString
		// for every instance at once.
		return formatter.apply(value);
	}

}
