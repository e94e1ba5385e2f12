package org.vellario.ext.org.magicwerk.brownies.core.json;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

public class JsonTest {

	@Test
	public void testParse() {
		String json = " {\"name\" : \"a \\\"b\\\"\\n\\u0041\\/\", \"list\": [1, -2.5, 3000000000, 1e2, true, false, null],\n"
				+ " \"empty\": {}, \"arr\": [ ] } ";
		JsonObject obj = JsonObject.parse(json);
		assertEquals("{\"name\":\"a \\\"b\\\"\\nA/\",\"list\":[1,-2.5,3000000000,100.0,true,false,null],\"empty\":{},\"arr\":[]}",
				obj.toString());
		assertEquals("a \"b\"\nA/", obj.get("name").get(String.class));
		JsonArray list = obj.get("list").get(JsonArray.class);
		assertEquals(List.of(1, -2.5, 3000000000L, 100.0, true, false), IntStream.range(0, 6).mapToObj(i -> list.get(i).get()).toList());
		assertNull(list.get(6).get());
		assertEquals(7, list.size());
		assertNull(JsonParser.PARSER.parse(" ", JsonObject.class));
		JsonObject msg = new JsonObject().add("type", "addCss").add("text", "a\"b");
		assertEquals("{\"type\":\"addCss\",\"text\":\"a\\\"b\"}", msg.toString());
		assertEquals(msg.toString(), JsonObject.parse(msg.toString()).toString());

		// JavaScript: comments and simple keys
		String js = "// config\n{ key: 1, /* list */ \"k2\": [ // none\n ] } /* end */";
		assertEquals("{\"key\":1,\"k2\":[]}", JsonParser.PARSER_JS.parse(js, JsonObject.class).toString());
		assertThrows(IllegalArgumentException.class, () -> JsonObject.parse(js));
	}

	@Test
	public void testParseErrors() {
		for (String json : List.of("{\"a\": tru}", "[1,]", "{\"a\":1} x", "[\"abc", "{\"a\" 1}", "{a: 1}", "[1 2]", "--1")) {
			assertThrows(IllegalArgumentException.class, () -> JsonParser.PARSER.parse(json, JsonValue.class), json);
		}
	}

	@Test
	public void testPrimitive() {
		assertEquals("\"a\\tb\\\\\\u0001\"", JsonPrimitive.of("a\tb\\\u0001").toString());
		assertEquals("null", JsonPrimitive.NULL().toString());
		assertEquals("1.5", JsonPrimitive.of(1.5).toString());
		assertEquals("\"c\"", JsonPrimitive.of('c').toString());
		assertEquals("true", JsonPrimitive.TRUE().toString());

		JsonPrimitive one = JsonPrimitive.of(1);
		assertEquals(1, one.get(Integer.class));
		assertSame(one, one.get(JsonValue.class));
		assertNull(JsonPrimitive.NULL().get(JsonObject.class));
		assertThrows(IllegalArgumentException.class, () -> one.get(Long.class));
		assertThrows(IllegalArgumentException.class, () -> one.get(JsonObject.class));
		assertThrows(IllegalArgumentException.class, () -> JsonPrimitive.of(new JsonArray()));
		assertEquals(one, one.copy());
		assertTrue(JsonPrimitive.isPrimitive(2L) && !JsonPrimitive.isPrimitive(List.of()));
	}
}
