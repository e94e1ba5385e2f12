/*
 * Tests round trips of a bean through JdomConverter to a JDOM element and back, and XPath queries
 * through JdomXpath. convertsObjects writes a Person once as child elements and then, on the same
 * converter, as attributes, and checks both the printed XML and the values read back.
 * selectsByXpath parses XML strings with parse and checks typed results, single-node lookup,
 * matching, and prefixing for a default namespace.
 */
package org.vellario.ext.org.magicwerk.brownies.jdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.vellario.ext.org.jdom2.Element;
import org.vellario.ext.org.jdom2.input.SAXBuilder;
import org.vellario.ext.org.jdom2.xpath.XPath;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.jdom.JdomConverter.StorageMode;

class JdomTest {

	/**
	 * The whole string is parsed by SAXBuilder and only the root element is kept; malformed XML
	 * makes the test fail with the parser's exception.
	 */
	static Element parse(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml)).getRootElement();
	}

	@Test
	void convertsObjects() {
		Person p = new Person();
		p.setName("Ann");
		p.setAge(42);
		p.setLevel(Level.HIGH);
		p.setInitial(' ');
		p.setMark(' ');
		JdomConverter<Person> conv = new JdomConverter<>(Person.class);
		Element elem = conv.convert(p);
		String name = Person.class.getName();
		// Properties come out in name order (age, initial, level, mark, name, rank), the enum as
		// its constant name and the unset rank as an empty element.
		assertEquals("<" + name + "><age>42</age><initial> </initial><level>HIGH</level><mark> </mark><name>Ann</name><rank></rank></" + name + ">", JdomTools.print(elem));
		Person back = conv.unconvert(elem);
		assertEquals("Ann", back.getName());
		assertEquals(42, back.getAge());
		assertEquals(Level.HIGH, back.getLevel());
		// The rank was never set, so the empty element is read back as null for the boxed Integer.
		assertNull(back.getRank());
		// A blank is a character's value
		assertEquals(' ', back.getInitial());
		// Both the primitive char and the boxed Character keep the blank instead of reading it as
		// empty.
		assertEquals(' ', back.getMark());

		// Attributes; null is stored as ""
		p.setName(null);
		p.setMark(null);
		// The mode is switched on the same converter, so every later convert writes attributes
		// instead of child elements.
		conv.setStorageMode(StorageMode.ATTRIBUTE);
		elem = conv.convert(p);
		// Attributes keep the same name order, and both the null String and the null Character are
		// written as "".
		assertEquals("<" + name + " age=\"42\" initial=\" \" level=\"HIGH\" mark=\"\" name=\"\" rank=\"\" />", JdomTools.print(elem));
		back = conv.unconvert(elem);
		assertEquals("", back.getName());
		assertEquals(42, back.getAge());
		// "" reads back differently by type: as "" for the String name but as null for the
		// Character mark.
		assertNull(back.getMark());
	}

	@Test
	void selectsByXpath() throws Exception {
		Element root = parse("<root><item id='1'>a</item><item id='2'>b</item></root>");
		IList<Element> items = JdomXpath.selectNodes(root, "//item", Element.class);
		assertEquals(2, items.size());
		// Asking for String.class yields the values of attribute nodes, and of text nodes for the
		// precompiled expression.
		assertEquals(List.of("1", "2"), JdomXpath.selectNodes(root, "//item/@id", String.class));
		assertEquals(List.of("a", "b"), JdomXpath.selectNodes(root, JdomXpath.createXPathExpr("//item/text()"), String.class));
		assertEquals("b", JdomXpath.selectSingleNode(root, "//item[@id='2']", Element.class).getText());
		// No match gives null, while two matches for a single-node lookup throw.
		assertNull(JdomXpath.selectSingleNode(root, "//none", Element.class));
		assertThrows(IllegalArgumentException.class, () -> JdomXpath.selectSingleNode(root, "//item", Element.class));
		// Attribute results are not Elements, so requesting Element.class is rejected rather than
		// filtered.
		assertThrows(IllegalArgumentException.class, () -> JdomXpath.selectNodes(root, "//item/@id", Element.class));
		// The test expects true only for the node that the expression, evaluated against root,
		// selects.
		assertTrue(JdomXpath.match(items.get(0), root, "//item[@id='1']"));
		assertFalse(JdomXpath.match(items.get(1), root, "//item[@id='1']"));

		// Default namespace: each step gets the prefix, string literals are kept
		Element nsRoot = parse("<root xmlns='urn:x'><item path='a/b'><name>n1</name></item><item path='c'><name>n2</name></item></root>");
		// In XPath 1.0 an unprefixed name matches only elements without a namespace, so without
		// the prefix nothing under the urn:x root would be found; the slash inside 'a/b' must not
		// be treated as a step.
		XPath xp = JdomXpath.createXPathWithDefaultNamespace("/root/item[@path='a/b']/name", nsRoot);
		IList<Element> names = JdomXpath.selectNodes(nsRoot, xp, Element.class);
		// Only the item whose path is 'a/b' matches, so one name, n1, is found.
		assertEquals(1, names.size());
		assertEquals("n1", names.get(0).getText());
		// The first step of a relative path gets the prefix too
		xp = JdomXpath.createXPathWithDefaultNamespace("item/name", nsRoot);
		// Evaluated from the root, the relative path reaches the names of both items, giving 2.
		assertEquals(2, JdomXpath.selectNodes(nsRoot, xp, Element.class).size());
	}
}

enum Level {
	LOW, HIGH
}

/**
 * Bean whose properties cover String, primitive int, boxed Integer, an enum, primitive char and
 * boxed Character, so conversion of each kind and of null is exercised.
 */
class Person {
	String name;
	int age;
	Integer rank;
	Level level;
	char initial;
	Character mark;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public char getInitial() {
		return initial;
	}

	public void setInitial(char initial) {
		this.initial = initial;
	}

	public Character getMark() {
		return mark;
	}

	public void setMark(Character mark) {
		this.mark = mark;
	}
}
