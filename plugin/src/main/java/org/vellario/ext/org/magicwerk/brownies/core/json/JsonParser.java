/*
 * Reads JSON text from a StringStreamer by recursive descent: parse peeks at the next
 * non-whitespace character and hands off to parseObject, parseArray or parsePrimitive, and the
 * object and array methods call parse again for each member, so nesting follows the input. Each
 * step consumes the characters of its value and leaves the streamer just after it, which callers
 * rely on before reading a separator. Two flags widen the grammar: supportComments lets
 * skipWhitespaces also drop line and block comments, and supportSimpleKeys accepts unquoted
 * identifier keys. Numbers become Integer, Long or Double values.
 */
package org.vellario.ext.org.magicwerk.brownies.core.json;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.TypeTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringStreamer;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringStreamerTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.escape.StringEscapeTools;

/**
 * A Json parser.
 * <p>
 * Based on spec. from http://www.json.org/ Note: To support escaping of quotes within strings, we need to scan the input from the beginning, for example for finding
 * the end of a String. This makes (mixed) streaming support difficult.
 * 
 */
public class JsonParser {

	//
	// Object creation
	//

	/** Parser for standard Json */
	public static final JsonParser PARSER = new JsonParser();

	/** Parser for JavaScript which supports comments and simple keys */
	public static final JsonParser PARSER_JS;
	static {
		// The flags are set on this shared static instance after construction, and as
		// package-visible fields they apply to every caller using the constant.
		PARSER_JS = new JsonParser();
		PARSER_JS.supportComments = true;
		PARSER_JS.supportSimpleKeys = true;
	}
	
	
	//
	// Fields
	//

	boolean supportComments;
	boolean supportSimpleKeys;
	
	//
	// Public methods
	//

	/** Parse Json string data. */
	public <T extends JsonValue> T parse(String str, Class<T> clazz) {
		StringStreamer streamer = new StringStreamer(str);
		// The cast is unchecked, so a clazz that does not match the parsed kind of value is not
		// caught here but only where the caller uses the result.
		@SuppressWarnings("unchecked")
		T val = (T) parse(streamer);
		// Trailing whitespace, and comments for the JS parser, are skipped so that only real
		// content after the value meets the end check below.
		skipWhitespaces(streamer);
		// Expects -1, the end marker peekChar reports, so the value must span the rest of the
		// input.
		streamer.readChar(-1);
		return val;
	}

	/** Parse the next Json value, returns null at end of input. */
	public JsonValue parse(StringStreamer streamer) {
		skipWhitespaces(streamer);
		int c = streamer.peekChar();
		// Null comes back only at end of input, so an empty or whitespace-only string yields null.
		if (c == -1) {
			return null;
		} else
		if (c == '{') {
			return parseObject(streamer);
		} else
		if (c == '[') {
			return parseArray(streamer);
		} else {
			// Any other character, including a stray ']' or ',', is treated as a primitive, so
			// malformed input fails inside parseReserved.
			return parsePrimitive(streamer);
		}
	}

	/** Parse Json primitive string data. */
	public JsonPrimitive parsePrimitive(StringStreamer streamer) {
		Object val;
		int c = streamer.peekChar();
		if (c == '"') {
			val = parseString(streamer);
		} else
		if (isNumberStart(c)) {
			val = parseNumber(streamer);
		} else {
			val = parseReserved(streamer);
		}
		return JsonPrimitive.of(val);
	}

	public JsonObject parseObject(StringStreamer streamer) {
		JsonObject obj = new JsonObject();

		streamer.readChar('{');
		boolean first = true;
		for (;;) {
			skipWhitespaces(streamer);
			// Only on the first pass does an immediate '}' mean an empty object; later passes
			// require a ',' before each further member, otherwise the closing brace.
			if (first) {
				if (streamer.peekChar('}')) {
					streamer.readChar('}');
					break;
				}
				first = false;
			} else {
				if (!streamer.readCharIf(',')) {
					streamer.readChar('}');
					break;
				}
				skipWhitespaces(streamer);
			}
			JsonPrimitive key = parseKey(streamer);
			skipWhitespaces(streamer);
			streamer.readChar(':');
			skipWhitespaces(streamer);
			JsonValue val = parse(streamer);
			obj.add(key.get(String.class), val);
		}
		return obj;
	}

	public JsonArray parseArray(StringStreamer streamer) {
		JsonArray arr = new JsonArray();

		streamer.readChar('[');
		boolean first = true;
		for (;;) {
			skipWhitespaces(streamer);
			if (first) {
				if (streamer.peekChar(']')) {
					streamer.readChar(']');
					break;
				}
				first = false;
			} else {
				// Trace "[1,]": after 1 the comma is read, then parse sees ']' and falls through
				// to parsePrimitive, where parseReserved rejects it.
				if (!streamer.readCharIf(',')) {
					streamer.readChar(']');
					break;
				}
				skipWhitespaces(streamer);
			}
			JsonValue val = parse(streamer);
			arr.add(val);
		}
		return arr;
	}
	
	public JsonPrimitive parseKey(StringStreamer streamer) {
		String str = null;
		// Identifier-style keys such as foo or _x1 are read unquoted only when simple keys are
		// enabled; otherwise, or when the first character cannot start an identifier, the key must
		// be a quoted string.
		if (supportSimpleKeys && isSimpleStringStart(streamer.peekChar())) {
			str = parseSimpleString(streamer);			
		}
		if (str == null) {
			str = parseString(streamer);
		}
		return JsonPrimitive.of(str);
	}
	
	public String parseSimpleString(StringStreamer streamer) {
		streamer.readWhile(this::isSimpleStringPart);
		return streamer.buffer();
	}

	//
	// String parsing / check
	//

	public boolean isStringStart(int c) {
		return c == '"';
	}

	public boolean isSimpleStringStart(int c) {
		return Character.isJavaIdentifierStart(c);
	}

	public boolean isSimpleStringPart(int c) {
		return Character.isJavaIdentifierPart(c);
	}

	public String parseString(StringStreamer streamer) {
		StringStreamerTools.ReadWhileEscapedPredicate rwe = new StringStreamerTools.ReadWhileEscapedPredicate('"', '\\');
		streamer.readChar('"');
		streamer.readWhile(rwe);
		String str = streamer.buffer();
		// The scan must stop at the closing quote; input that ends first, such as "abc without its
		// closing quote, fails this check.
		CheckTools.check(streamer.readCharIf('"'), "Invalid string: {}", str);
		// Unescaping runs only when the predicate reports that an escape was seen, so strings
		// without backslashes are returned as read.
		if (rwe.needsEscape()) {
			str = StringEscapeTools.unescapeJava(str);
		}
		return str;
	}

	//
	// Number parsing / check
	//

	public boolean isNumberStart(int c) {
		return (c >= '0' && c <= '9') || c == '+' || c == '-';
	}

	public boolean isNumberPart(int c) {
		return (c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.' || c == 'e' || c == 'E';
	}

	public Number parseNumber(StringStreamer streamer) {
		// Characters are gathered without checking their order, so whether the token is a real
		// number is left to parseNumberIf.
		streamer.readWhile(c -> isNumberPart(c));
		String str = streamer.buffer();
		Number val = parseNumberIf(str);
		CheckTools.check(val != null, "Invalid number: {}", str);
		return val;
	}

	public Number parseNumberIf(String str) {
		Number val;
		// Any '.', 'e' or 'E' selects double parsing: "1e3" gives Double 1000.0, while "42" is
		// parsed as a long.
		boolean isDouble = str.indexOf('.') != -1 || str.indexOf('e') != -1 || str.indexOf('E') != -1;
		if (isDouble) {
			val = TypeTools.parseDoubleIf(str);
			if (val != null) {
				return val;
			}
		} else {
			val = TypeTools.parseLongIf(str);
			if (val != null) {
				// Longs that fit an int are narrowed: 42 becomes Integer 42, but 3000000000
				// differs from its int value -1294967296 and stays Long.
				int valI = val.intValue();
				if (valI == val.longValue()) {
					return Integer.valueOf(valI);
				}
				return val;
			}
		}
		return null;
	}

	public Object parseReserved(StringStreamer streamer) {
		Object value = null;
		int c = streamer.peekChar();
		// The first character is compared before trying a whole word, so at most one of the three
		// readStringIf calls is attempted.
		if (c == "true".charAt(0) && streamer.readStringIf("true")) {
			value = true;
		} else if (c == "false".charAt(0) && streamer.readStringIf("false")) {
			value = false;
		} else if (c == "null".charAt(0) && streamer.readStringIf("null")) {
			// A parsed null gives a null value, which parsePrimitive wraps in a JsonPrimitive
			// holding null rather than returning null.
			value = null;
		} else {
			String str = streamer.availableString();
			CheckTools.error("Invalid primitive: {}", str);
		}
		return value;
	}
	
	//
	// White spaces 
	//

	public void skipWhitespaces(StringStreamer streamer) {
		for (;;) {
			streamer.readWhile(c -> Character.isWhitespace(c));
			if (!supportComments || skipComments(streamer) == 0) {
				break;
			}
		}
	}

	public int skipComments(StringStreamer streamer) {
		if (streamer.peekString("//")) {
			return streamer.readConsume(new StringStreamerTools.ReadUntilEol());
		} else if (streamer.peekString("/*")) {
			return streamer.readUntil("*/");
		} else {
			return 0;
		}
	}

}
