/*
 * Exercises Graph and GraphTools on small string graphs built from "a>b" specs. Results are
 * compared as node lists and "start>end" edge strings in the graph's own order. The tests cover
 * creating graphs from records through transformers, editing and copying, set operations, reversal
 * and modification, cycle reduction, node combining, and descendant and ancestor trees under each
 * DuplicateMode.
 */
package org.vellario.ext.org.magicwerk.brownies.core.graph;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.collections.TreeFormat;
import org.vellario.ext.org.magicwerk.brownies.core.graph.GraphTools.DuplicateMode;
import org.vellario.ext.org.magicwerk.brownies.core.objects.Pair;

public class GraphTest {

	/** Creates graph from edges like "a>b", a single name adds a node. */
	static Graph<String> graph(String... edges) {
		Graph<String> graph = new Graph<>();
		for (String edge : edges) {
			// A spec without ">" splits into one element and adds just a node; only the first two
			// parts of a longer spec are used.
			String[] nodes = edge.split(">");
			if (nodes.length == 1) {
				graph.addNode(nodes[0]);
			} else {
				graph.addEdge(nodes[0], nodes[1]);
			}
		}
		return graph;
	}

	static List<String> edges(Graph<?> graph) {
		return graph.getEdges().map(e -> e.getStart() + ">" + e.getEnd());
	}

	@Test
	public void testGraphCreator() {
		List<String> records = List.of("a>b", "b>c", "c>c", "x>b", "b>a");
		// The source transformer returns null for "x", which drops the record x>b; the record c>c
		// yields no edge, as the expected edge list shows.
		GraphCreator creator = new GraphCreator().setSrcTransformer(s -> s.equals("x") ? null : s.toUpperCase())
				.setTgtTransformer(String::toUpperCase);
		Graph<String> graph = creator.createGraph(records, r -> new Pair<>(r.split(">")[0], r.split(">")[1]));
		assertEquals(List.of("A", "B", "C"), graph.getNodes());
		assertEquals(List.of("A>B", "B>C", "B>A"), edges(graph));

		// The edge transformer sees pairs after node transformation: B>A has end A and is dropped
		// by returning null, and A>B and B>C both get end Z.
		creator.setEdgeTransformer(p -> p.getItem1().equals("A") ? null : new Pair<>(p.getItem0(), "Z"));
		assertEquals(List.of("A>Z", "B>Z"), edges(creator.createGraph(records, r -> new Pair<>(r.split(">")[0], r.split(">")[1]))));
	}

	@Test
	public void testGraph() {
		Graph<String> graph = graph("a>b", "b>c", "d");
		// Adding an edge or node already present returns false and changes nothing.
		assertFalse(graph.addEdge("a", "b"));
		assertFalse(graph.addNode("d"));
		// The copy is taken before b is removed, so it keeps both edges checked below.
		Graph<String> copy = graph.copy();
		// Removing b also removes its edges a>b and b>c, leaving a, c and d unconnected.
		assertTrue(graph.removeNode("b"));
		assertEquals(List.of("a", "c", "d"), graph.getNodes());
		assertTrue(graph.getEdges().isEmpty());
		assertEquals(List.of("a>b", "b>c"), edges(copy));
		assertTrue(copy.crop().isEmpty());
	}

	@Test
	public void testGraphTools() {
		Graph<String> chain = graph("a>b", "b>c", "d");
		// a and d have no incoming edges; the isolated d counts as both a start and an end node.
		assertEquals(Set.of("a", "d"), GraphTools.getStartNodes(chain));
		assertEquals(Set.of("c", "d"), GraphTools.getEndNodes(chain));

		// The union keeps the first graph's nodes, then adds the new ones from the second.
		Graph<String> union = GraphTools.union(graph("a>b"), graph("b>c", "d"));
		assertEquals(List.of("a", "b", "c", "d"), union.getNodes());
		assertEquals(List.of("a>b", "b>c"), edges(union));

		// Only nodes and edges found in both graphs remain: e and d are each in one graph only,
		// and b>c is missing from the second.
		Graph<String> intersect = GraphTools.intersect(graph("a>b", "b>c", "e"), graph("a>b", "c", "d"));
		assertEquals(List.of("a", "b", "c"), intersect.getNodes());
		assertEquals(List.of("a>b"), edges(intersect));

		// c>d is kept though c is a node of the second graph
		Graph<String> minus = GraphTools.minus(graph("a>b", "c>d", "e"), graph("a>b", "c"));
		// c stays although it is a node of the second graph, and is listed after d and e.
		assertEquals(List.of("d", "e", "c"), minus.getNodes());
		assertEquals(List.of("c>d"), edges(minus));

		Graph<String> reverse = graph("a>b", "b>c", "c>b");
		// Reversal works in place: the opposite pair b>c and c>b maps onto itself, and a>b becomes
		// b>a at the end.
		GraphTools.makeReverse(reverse);
		assertEquals(List.of("b>c", "c>b", "b>a"), edges(reverse));

		Graph<String> bidi = graph("a>b", "b>c");
		// The reverse of each edge is appended after the original edges.
		GraphTools.makeBidi(bidi);
		assertEquals(List.of("a>b", "b>c", "b>a", "c>b"), edges(bidi));

		GraphTools.GraphModifier<String> modifier = new GraphTools.GraphModifier<>();
		// Source transformers apply to edge starts, node transformers to every node, and
		// destination transformers to edge ends. Mapping d to null drops c>d, and b becomes B at
		// both ends, giving A>B and B>c.
		modifier.getSrcTransformers().add(s -> s.equals("a"), "A");
		modifier.getNodeTransformers().add("b"::equals, String::toUpperCase);
		modifier.getDstTransformers().add(s -> s.equals("d"), s -> null);
		assertEquals(List.of("A>B", "B>c"), edges(modifier.modify(graph("a>b", "b>c", "c>d"))));
	}

	@Test
	public void testReduceAndCombine() {
		Graph<IList<String>> reduced = GraphTools.reduceCycles(graph("a>b", "b>c", "c>b", "c>d", "e>e"));
		// b and c form a cycle and merge into one node [b, c], which is listed first; e's self
		// loop survives as [e]>[e].
		assertEquals(List.of(List.of("b", "c"), List.of("a"), List.of("d"), List.of("e")), reduced.getNodes());
		assertEquals(List.of("[a]>[b, c]", "[b, c]>[d]", "[e]>[e]"), edges(reduced));
		// This variant gives string nodes, with a merged cycle's members joined by newlines.
		assertEquals(List.of("b\nc", "e", "a", "d"), GraphTools.reduceCyclesGraph(graph("e", "a>b", "b>c", "c>b", "c>d")).getNodes());

		Graph<IList<String>> combined = GraphTools.combineNodes(graph("a>x", "b>x", "x>y"));
		// a and b, which both have only the edge to x, become one node.
		assertEquals(List.of(List.of("a", "b"), List.of("x"), List.of("y")), combined.getNodes());
		assertEquals(List.of("[a, b]>[x]", "[x]>[y]"), edges(combined));

		// a and b are combined first, then x with both of them
		Graph<IList<String>> connected = GraphTools.combineConnectedNodes(graph("x>a", "x>b", "a>b"));
		assertEquals(List.of(List.of("x", "a", "b")), connected.getNodes());
	}

	@Test
	public void testTrees() {
		Graph<String> diamond = graph("a>b", "a>c", "b>d", "c>d");
		// NONE shows d once, under b only; NODE and TREE repeat it under c; FAIL throws on the
		// second visit of d.
		assertEquals("a[b[d], c]", TreeFormat.format(GraphTools.createDescendantTree(diamond, "a", DuplicateMode.NONE)));
		assertEquals("a[b[d], c[d]]", TreeFormat.format(GraphTools.createDescendantTree(diamond, "a", DuplicateMode.NODE)));
		assertEquals("a[b[d], c[d]]", TreeFormat.format(GraphTools.createDescendantTree(diamond, "a", DuplicateMode.TREE)));
		assertEquals("d[b[a], c]", TreeFormat.format(GraphTools.createAncestorTree(diamond, "d", DuplicateMode.NONE)));
		assertThrows(IllegalArgumentException.class, () -> GraphTools.createDescendantTree(diamond, "a", DuplicateMode.FAIL));

		Graph<String> cycle = graph("a>b", "b>c", "c>b");
		// On the cycle, TREE_OR_NODE ends with b as a leaf when it repeats, whereas TREE throws.
		assertEquals("a[b[c[b]]]", TreeFormat.format(GraphTools.createDescendantTree(cycle, "a", DuplicateMode.TREE_OR_NODE)));
		assertThrows(IllegalArgumentException.class, () -> GraphTools.createDescendantTree(cycle, "a", DuplicateMode.TREE));
	}
}
