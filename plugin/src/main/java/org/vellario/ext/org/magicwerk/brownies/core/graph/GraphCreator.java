package org.vellario.ext.org.magicwerk.brownies.core.graph;

import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.function.Operators;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.objects.Pair;
import org.vellario.ext.org.slf4j.Logger;

/**
 * Class to programmatically create a {@link Graph}.
 * 
 * Functionality:
 * <ul>
 * <li>Can transform source nodes, target nodes or all edges with a custom
 * function</li>
 * <li>Can ignore self references</li>
 * </ul>
 *
 */
public class GraphCreator {
	static final Logger LOG = LogbackTools.getLogger();

	/**
	 * Self references are checked after the source and target transformers but before the edge
	 * transformer, so an edge transformer can still produce a self edge.
	 */
	boolean ignoreSelf = true;
	/**
	 * A transformer set to null is treated as identity by createGraph.
	 */
	UnaryOperator<String> srcTransformer = Operators.identity();
	UnaryOperator<String> tgtTransformer = Operators.identity();
	UnaryOperator<Pair<String>> edgeTransformer = Operators.identity();

	BiConsumer<Graph<String>, Pair<String>> addEdge = this::addEdge;

	/**
	 * Create graph from input collection and transformation function.
	 * 
	 * @param coll Input collection
	 * @param fnc  Function to extract an edge (pair of nodes) from an element of
	 *             the input collection
	 * @return New graph
	 */
	public <T> Graph<String> createGraph(Collection<T> coll, Function<T, Pair<String>> fnc) {
		Graph<String> graph = new Graph<>();

		for (T elem : coll) {
			Pair<String> pair = fnc.apply(elem);
			String nameFrom = pair.getItem0();
			String nameTo = pair.getItem1();
			LOG.debug("Input: {} -> {}", nameFrom, nameTo);

			// Get from name
			String nodeFrom = nameFrom;
			if (getSrcTransformer() != null) {
				nodeFrom = getSrcTransformer().apply(nameFrom);
			}
			// A source transformer returning null drops the element, and the target is then not
			// transformed.
			if (nodeFrom == null) {
				continue;
			}

			// Get to name
			String nodeTo = nameTo;
			if (getTgtTransformer() != null) {
				nodeTo = getTgtTransformer().apply(nameTo);
			}
			if (nodeTo == null) {
				continue;
			}
			// Compares the transformed names, so two different input names mapped to the same node
			// also count as a self reference.
			if (ignoreSelf && ObjectTools.equals(nodeFrom, nodeTo)) {
				continue;
			}

			// Get edge
			Pair<String> edge = new Pair<>(nodeFrom, nodeTo);
			if (getEdgeTransformer() != null) {
				edge = getEdgeTransformer().apply(edge);
				// Edges the edge transformer maps to null, or to a pair with a null end, are
				// dropped.
				if (edge == null || edge.getItem0() == null || edge.getItem1() == null) {
					continue;
				}
				nodeFrom = edge.getItem0();
				nodeTo = edge.getItem1();
			}

			addEdge(graph, edge);
		}
		return graph;
	}

    /**
     * Overridable hook. createGraph calls it once for each kept edge, in input order.
     */
    protected void addEdge(Graph<String> graph, Pair<String> edge) {
		LOG.debug("Output: {} -> {}", edge.getItem0(), edge.getItem1());
		graph.addEdge(edge.getItem0(), edge.getItem1());
	}

	public UnaryOperator<String> getSrcTransformer() {
		return srcTransformer;
	}

	public GraphCreator setSrcTransformer(UnaryOperator<String> srcTransformer) {
		this.srcTransformer = srcTransformer;
		return this;
	}

	public UnaryOperator<String> getTgtTransformer() {
		return tgtTransformer;
	}

	public GraphCreator setTgtTransformer(UnaryOperator<String> tgtTransformer) {
		this.tgtTransformer = tgtTransformer;
		return this;
	}

	public UnaryOperator<Pair<String>> getEdgeTransformer() {
		return edgeTransformer;
	}

	public GraphCreator setEdgeTransformer(UnaryOperator<Pair<String>> edgeTransformer) {
		this.edgeTransformer = edgeTransformer;
		return this;
	}

}
