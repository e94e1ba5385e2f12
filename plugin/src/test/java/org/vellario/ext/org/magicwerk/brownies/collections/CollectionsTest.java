/*
 * Exercises the list, keyed-collection, tree and search utilities through JUnit assertions, with
 * one test method per area and no state shared between them. Each test builds its collections
 * fresh, changes them and checks the result. The expected values therefore spell out the library's
 * rules: duplicate primary keys are rejected, keyed lookups follow later edits, and lookups that
 * find nothing return null or empty lists. The nested TypeImports class shows that a keyed set can
 * be subclassed to filter what gets added.
 */
package org.vellario.ext.org.magicwerk.brownies.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.exceptions.DuplicateKeyException;
import org.vellario.ext.org.magicwerk.brownies.collections.primitive.IntGapList;
import org.vellario.ext.org.magicwerk.brownies.core.collections.CollectionMatcher;
import org.vellario.ext.org.magicwerk.brownies.core.collections.IListable;
import org.vellario.ext.org.magicwerk.brownies.core.collections.MapTree;
import org.vellario.ext.org.magicwerk.brownies.core.collections.MaxList;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Tree;
import org.vellario.ext.org.magicwerk.brownies.core.collections.TreeTools;
import org.vellario.ext.org.magicwerk.brownies.core.objects.ArraySearch;

class CollectionsTest {

	@Test
	void listOperations() {
		IList<String> list = GapList.create("a", "b", "a");
		assertEquals(2, list.count("a"));
		assertFalse(list.addIfAbsent("b"));
		// Growing the three-element list to size 4 pads it with null, so the map step turns the
		// null at index 3 into "".
		list.resize(4, null);
		assertEquals(List.of("a", "b", "a", ""), list.map(s -> s == null ? "" : s));
		// With size 4, put at index 4 appends "x", while put at 0 replaces "a". Dropping the null
		// then gives y, b, a, x.
		list.put(4, "x");
		list.put(0, "y");
		assertEquals(List.of("y", "b", "a", "x"), list.filter(s -> s != null));
		// initMult replaces the whole content with two copies of "z", so getSingle throws because
		// the list does not hold exactly one element.
		list.initMult(2, "z");
		assertEquals(List.of("z", "z"), list);
		assertThrows(IllegalArgumentException.class, list::getSingle);

		// The EMPTY list cannot be changed. peek returns null on it instead of throwing, unlike
		// getFirst.
		IList<String> empty = GapList.EMPTY();
		assertNull(empty.peek());
		assertThrows(NoSuchElementException.class, empty::getFirst);
		assertThrows(UnsupportedOperationException.class, () -> empty.add("a"));
	}

	@Test
	void keyedLists() {
		// The primary key is the string length, so only one element per length is allowed. "c"
		// clashes with "a" (length 1) and set(0, "cc") clashes with "bb" (length 2); both failures
		// leave the list as it was.
		Key1List<String, Integer> k1 = new Key1List.Builder<String, Integer>().withPrimaryKey1Map(String::length).build();
		k1.add("a");
		k1.add("bb");
		assertEquals("bb", k1.getByKey1(2));
		assertThrows(DuplicateKeyException.class, () -> k1.add("c"));
		assertThrows(DuplicateKeyException.class, () -> k1.set(0, "cc"));
		assertEquals(List.of("a", "bb"), k1);
		assertEquals("a", k1.getByKey1(1));
		// addIf reports the clash of "d" with "a" by returning false instead of throwing. put then
		// replaces "a" with "e", which has the same key.
		assertFalse(k1.addIf("d"));
		k1.put("e");
		// Reverse order puts "e" before "bb". The key lookup still finds "bb" after sorting, so
		// the key index follows element moves.
		k1.sort(Comparator.reverseOrder());
		assertEquals(List.of("e", "bb"), k1);
		assertEquals("bb", k1.getByKey1(2));
		k1.remove("bb");
		assertNull(k1.getByKey1(2));
		// The cropped list accepts "x" even though "e" (length 1) is in k1. So crop yields a list
		// without elements that still enforces the primary length key, and "y" then clashes.
		Key1List<String, Integer> cropped = k1.crop();
		cropped.add("x");
		assertThrows(DuplicateKeyException.class, () -> cropped.add("y"));

		// A non-primary key map allows duplicates: "ab" and "ac" share key 'a'. removeAllByKey1
		// returns the removed elements in list order, leaving only "b".
		Key1List<String, Character> multi = new Key1List.Builder<String, Character>().withKey1Map(s -> s.charAt(0))
				.withContent(List.of("ab", "b", "ac")).build();
		assertEquals(List.of('a', 'b'), multi.getAllKeys1());
		assertEquals(List.of("ab", "ac"), multi.getAllByKey1('a'));
		assertEquals(List.of("ab", "ac"), multi.removeAllByKey1('a'));
		assertEquals(Set.of('b'), multi.getDistinctKeys1());

		Key2List<String, String, Integer> k2 = new Key2List.Builder<String, String, Integer>().withPrimaryKey1Map(s -> s)
				.withKey2Map(String::length).build();
		k2.addAll(List.of("a", "b", "cc"));
		// "a" and "b" both have length 1 and come back in insertion order. A key with no element
		// gives an empty list, not null.
		assertEquals(List.of("a", "b"), k2.getAllByKey2(1));
		assertTrue(k2.getAllByKey2(3).isEmpty());
	}

	/**
	 * Key1 is the simple name after the last dot, and it is primary, so two imports with the same
	 * simple name clash. Key2 is the full name. The doAdd override skips java.lang names without
	 * adding them.
	 */
	static class TypeImports extends Key2Set<String, String, String> {
		TypeImports() {
			getBuilder().withPrimaryKey1Map(s -> s.substring(s.lastIndexOf('.') + 1)).withPrimaryKey2Map(s -> s).build();
		}

		@Override
		protected boolean doAdd(String s) {
			return s.startsWith("java.lang.") ? false : super.doAdd(s);
		}
	}

	@Test
	void keyedSets() {
		// toCollection calls add for each element: "java.lang.String" is dropped by doAdd and the
		// second "a.X" is not stored again, leaving a.X and b.Y.
		TypeImports tis = List.of("a.X", "java.lang.String", "b.Y", "a.X").stream()
				.collect(Collectors.toCollection(TypeImports::new));
		assertEquals(List.of("a.X", "b.Y"), tis);
		assertEquals("b.Y", tis.getByKey1("Y"));
		// "c.X" has the simple name X, which "a.X" already holds.
		assertThrows(DuplicateKeyException.class, () -> tis.add("c.X"));

		Key2Set<String, Character, Integer> set = new Key2Set.Builder<String, Character, Integer>().withKey1Map(s -> s.charAt(0))
				.withKey2Map(String::length).build();
		// The repeated "ab" is stored once, while the non-primary keys let "ab" and "cd" share
		// length 2 and thus key2 value 2.
		set.addAll(List.of("ab", "ab", "b", "cd"));
		assertEquals(List.of("ab", "b", "cd"), set);
		// The subset from getAllByKey2 is itself a Key2Set, so adding "ab", which it already
		// holds, returns false.
		Key2Set<String, Character, Integer> twos = set.getAllByKey2(2);
		assertEquals(List.of('a', 'c'), twos.getAllKeys1());
		assertFalse(twos.add("ab"));
		assertEquals(Set.of(1, 2), set.getDistinctKeys2());

		KeyList<String> kl = new KeyList.Builder<String>().withElemSet().build();
		kl.addAll(List.of("a", "b", "a"));
		// After set(0, null) the content is null, b, a. indexOf then finds "a" at 2 and null at 0,
		// so the element set is updated by set, null included.
		kl.set(0, null);
		assertEquals(2, kl.indexOf("a"));
		assertEquals(0, kl.indexOf(null));

		// With element counting, the duplicate "x" is counted twice, and getDistinct collapses it.
		KeyCollection<String> kc = new KeyCollection.Builder<String>().withElemCount(true).build();
		kc.addAll(List.of("x", "y", "x"));
		assertEquals(2, kc.count("x"));
		assertEquals(Set.of("x", "y"), kc.getDistinct());
	}

	@Test
	void trees() {
		// Each string is split at dots into a path of keys. After removeValueIf drops "a.b.D", two
		// non-null values remain (C and E), as the count below checks.
		MapTree<String, String> mt = TreeTools.createMapTree(List.of("a.b.C", "a.b.D", "a.E"), s -> List.of(s.split("\\.")));
		mt.removeValueIf(s -> s != null && s.endsWith("D"));
		// In the reduced tree the keys become lists of path segments. Here the single root child
		// is [a], with children [b] and [E].
		MapTree<IList<String>, IList<String>> reduced = TreeTools.reduce(mt, false);
		MapTree<IList<String>, IList<String>> a = reduced.getChildNodes().getSingle();
		assertEquals(List.of("a"), a.getKey());
		assertEquals(List.of(List.of("b"), List.of("E")), a.getChildNodes().map(MapTree::getKey));
		assertEquals(2, TreeTools.count(mt, v -> v != null));
		assertEquals(String.class, TreeTools.getCommonType(mt));

		Tree<String> tree = new Tree<>();
		// Merging with the flag set joins paths that share a value, so O-A-B and O-C end up under
		// one O node.
		TreeTools.merge(tree, TreeTools.createTree(List.of("O", "A", "B")), true);
		TreeTools.merge(tree, TreeTools.createTree(List.of("O", "C")), true);
		Tree<String> o = tree.getNodeByValue("O");
		assertEquals(List.of("A", "C"), o.getChildValues());
		// B and C are the two nodes with no children, in tree order.
		assertEquals(List.of("B", "C"), tree.getLeafValues(true));
		Tree<String> c = o.getNodeByValue("C");
		// Adding the existing child C at index 0 moves it rather than adding a second copy, so the
		// children become C, A.
		o.addNode(0, c);
		assertEquals(List.of("C", "A"), o.getChildValues());
		// After detach, o no longer lists c, so indexOfNode returns -1.
		c.detach();
		assertEquals(-1, o.indexOfNode(c));
	}

	@Test
	void searchAndMatch() {
		// The IListable wrapper lets ArraySearch work on any sized, indexed source without copying
		// it.
		List<Integer> values = List.of(14, 29, 29, 40);
		IListable<Integer> list = new IListable<Integer>() {
			@Override
			public int size() {
				return values.size();
			}

			@Override
			public Integer get(int index) {
				return values.get(index);
			}
		};
		// Of the two equal 29s, index 1 is returned. A miss returns -(insertion point) - 1: 20
		// would go at 1, giving -2, and 50 would go at 4, giving -5.
		assertEquals(1, ArraySearch.binarySearch(list, 29, Integer::compare));
		assertEquals(-2, ArraySearch.binarySearch(list, 20, Integer::compare));
		assertEquals(-5, ArraySearch.binarySearch(list, 50, Integer::compare));

		// Groups are formed by the last digit (1→1, 2→2, 12→2; "12"→2, "3"→3, "2"→2). Within group
		// 2 the match function pairs equal text, so "12" gets 12 and "2" gets 2. "3" has no
		// partner and is kept with a null value because unmatched entries are included. The keys
		// keep the second list's order.
		Map<String, Integer> matched = CollectionMatcher.of(GapList.create(1, 2, 12), GapList.create("12", "3", "2"))
				.setGroupFunctions(i -> i % 10, s -> Integer.parseInt(s) % 10).setMatchFunction((i, s) -> s.equals("" + i))
				.setIncludeUnmatched(true).select();
		assertEquals(List.of("12", "3", "2"), List.copyOf(matched.keySet()));
		assertEquals(12, matched.get("12"));
		assertNull(matched.get("3"));
		assertEquals(2, matched.get("2"));

		// With a capacity of 2, adding "c" pushes out the oldest element, "a".
		MaxList<String> ml = new MaxList<>(2);
		ml.addAll(List.of("a", "b", "c"));
		assertEquals(List.of("b", "c"), ml);

		IntGapList ints = new IntGapList();
		for (int i = 0; i < 20; i++) {
			ints.add(i);
		}
		// removeFirst returns 0 and shifts the rest down, so index 0 holds 1 and index 18 holds
		// 19.
		assertEquals(0, ints.removeFirst());
		assertEquals(1, ints.get(0));
		assertEquals(19, ints.get(18));
	}
}
