package org.vellario.ext.org.magicwerk.brownies.core.graph;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2List;

/**
 * Directed graph. Nodes are compared with equals, so they must not change while they are in the
 * graph. There is at most one edge from one node to another; an edge can carry data.
 * Adding an edge also adds its nodes.
 *
 * @param <T> type of nodes
 */
public class Graph<T> {

	/**
	 * Directed edge from start to end node. Edges are equal if they have equal start and end nodes,
	 * the data is not compared.
	 */
	public static class Edge<T> {
		T start;
		T end;
		Object data;

		public Edge(T start, T end) {
			this.start = start;
			this.end = end;
		}

		public T getStart() {
			return start;
		}

		public T getEnd() {
			return end;
		}

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}

		/** @return copy of edge with same nodes and data */
		public Edge<T> copy() {
			Edge<T> edge = new Edge<>(start, end);
			edge.data = data;
			return edge;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Edge)) {
				return false;
			}
			Edge<?> that = (Edge<?>) obj;
			return Objects.equals(start, that.start) && Objects.equals(end, that.end);
		}

		@Override
		public int hashCode() {
			return Objects.hash(start, end);
		}
	}

	/** Nodes in the order they were added. */
	IList<T> nodeList = GapList.create();
	/** Edges in the order they were added, with key 1 the start node and key 2 the end node. */
	Key2List<Edge<T>, T, T> edgeList = createEdgeList();
	Set<T> nodeSet = new HashSet<>();
	/** Node lists of the cycles, computed when needed. */
	IList<IList<T>> cycles;

	public Graph() {
	}

	/**
	 * Create a copy of the graph, the edges are copied too.
	 */
	public Graph(Graph<T> graph) {
		merge(graph);
	}

	static <T> Key2List<Edge<T>, T, T> createEdgeList() {
		return new Key2List.Builder<Edge<T>, T, T>().withKey1Map(Edge::getStart).withKey2Map(Edge::getEnd).build();
	}

	/** @return copy of the graph */
	public Graph<T> copy() {
		return new Graph<>(this);
	}

	/** @return empty graph (no nodes and no edges) */
	public Graph<T> crop() {
		return new Graph<>();
	}

	/**
	 * Add all nodes and edges of graph to this graph. Edges are copied.
	 */
	public void merge(Graph<T> graph) {
		graph.nodeList.forEach(this::addNode);
		graph.edgeList.forEach(e -> addEdge(e.copy()));
	}

	public boolean isEmpty() {
		return nodeList.isEmpty();
	}

	public boolean hasNode(T node) {
		return nodeSet.contains(node);
	}

	/** @return copy of the list of nodes */
	public IList<T> getNodes() {
		return nodeList.copy();
	}

	/** @return copy of the list of edges */
	public Key2List<Edge<T>, T, T> getEdges() {
		Key2List<Edge<T>, T, T> edges = createEdgeList();
		edges.addAll(edgeList);
		return edges;
	}

	/**
	 * @return edges starting or ending at one of the nodes
	 */
	public Key2List<Edge<T>, T, T> getEdges(List<T> nodes) {
		Set<T> set = new HashSet<>(nodes);
		Key2List<Edge<T>, T, T> edges = createEdgeList();
		for (Edge<T> edge : edgeList) {
			if (set.contains(edge.start) || set.contains(edge.end)) {
				edges.add(edge);
			}
		}
		return edges;
	}

	/** @return edge of the graph equal to specified edge, null if there is none */
	public Edge<T> getEdge(Edge<T> edge) {
		for (Edge<T> e : edgeList.getAllByKey1(edge.start)) {
			if (Objects.equals(e.end, edge.end)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Add node if it is not yet in the graph.
	 * @return true if the node has been added
	 */
	public boolean addNode(T node) {
		if (!nodeSet.add(node)) {
			return false;
		}
		nodeList.add(node);
		cycles = null;
		return true;
	}

	/**
	 * Add edge if there is not yet an edge between the nodes. Missing nodes are added.
	 * @return true if the edge has been added
	 */
	public boolean addEdge(Edge<T> edge) {
		if (getEdge(edge) != null) {
			return false;
		}
		addNode(edge.start);
		addNode(edge.end);
		edgeList.add(edge);
		cycles = null;
		return true;
	}

	public boolean addEdge(T start, T end) {
		return addEdge(new Edge<>(start, end));
	}

	public boolean addEdge(T start, T end, Object data) {
		Edge<T> edge = new Edge<>(start, end);
		edge.setData(data);
		return addEdge(edge);
	}

	/** @return true if the edge has been removed, false if the graph has no such edge */
	public boolean removeEdge(Edge<T> edge) {
		Edge<T> e = getEdge(edge);
		if (e == null) {
			return false;
		}
		edgeList.remove(e);
		cycles = null;
		return true;
	}

	public boolean removeEdge(T start, T end) {
		return removeEdge(new Edge<>(start, end));
	}

	/**
	 * Remove node and all its edges.
	 * @return true if the node has been removed, false if the graph has no such node
	 */
	public boolean removeNode(T node) {
		if (!nodeSet.remove(node)) {
			return false;
		}
		nodeList.remove(node);
		edgeList.removeIf(e -> Objects.equals(e.start, node) || Objects.equals(e.end, node));
		cycles = null;
		return true;
	}

	/**
	 * Move all edges of node cutNode to node addNode, then remove cutNode.
	 * Edges between the two nodes become self-references of addNode.
	 * @return false if one of the nodes is not in the graph
	 */
	public boolean mergeNode(T cutNode, T addNode) {
		if (!hasNode(cutNode) || !hasNode(addNode)) {
			return false;
		}
		for (Edge<T> edge : getEdges(GapList.create(cutNode))) {
			T start = Objects.equals(edge.start, cutNode) ? addNode : edge.start;
			T end = Objects.equals(edge.end, cutNode) ? addNode : edge.end;
			addEdge(start, end, edge.data);
		}
		removeNode(cutNode);
		return true;
	}

	/**
	 * Replace node oldNode by newNode, the edges follow. The node keeps its position in the
	 * list of nodes. If newNode is already in the graph, oldNode is merged into it.
	 * @return false if oldNode is not in the graph
	 */
	public boolean replaceNode(T oldNode, T newNode) {
		if (!hasNode(oldNode)) {
			return false;
		}
		if (Objects.equals(oldNode, newNode)) {
			return true;
		}
		if (hasNode(newNode)) {
			return mergeNode(oldNode, newNode);
		}
		IList<Edge<T>> edges = getEdges(GapList.create(oldNode));
		edgeList.removeAll(edges);
		nodeList.set(nodeList.indexOf(oldNode), newNode);
		nodeSet.remove(oldNode);
		nodeSet.add(newNode);
		for (Edge<T> edge : edges) {
			if (Objects.equals(edge.start, oldNode)) {
				edge.start = newNode;
			}
			if (Objects.equals(edge.end, oldNode)) {
				edge.end = newNode;
			}
			edgeList.add(edge);
		}
		cycles = null;
		return true;
	}

	//
	// Navigation
	//

	/**
	 * @param node      node
	 * @param recursive false for the direct children, true for all descendants
	 * @return child nodes
	 */
	public IList<T> getChildNodes(T node, boolean recursive) {
		return recursive ? getReachable(node, true) : edgeList.getAllByKey1(node).map(Edge::getEnd);
	}

	/**
	 * @param node      node
	 * @param recursive false for the direct parents, true for all ancestors
	 * @return parent nodes
	 */
	public IList<T> getParentNodes(T node, boolean recursive) {
		return recursive ? getReachable(node, false) : edgeList.getAllByKey2(node).map(Edge::getStart);
	}

	/** Nodes reachable from node (excluding node unless it lies on a cycle), in breadth first order. */
	IList<T> getReachable(T node, boolean desc) {
		IList<T> nodes = GapList.create();
		Set<T> visited = new HashSet<>();
		Deque<T> todo = new ArrayDeque<>();
		todo.add(node);
		while (!todo.isEmpty()) {
			for (T n : (desc ? getChildNodes(todo.remove(), false) : getParentNodes(todo.remove(), false))) {
				if (visited.add(n)) {
					nodes.add(n);
					todo.add(n);
				}
			}
		}
		return nodes;
	}

	/** @return nodes without incoming edges */
	public IList<T> getStartNodes() {
		return nodeList.filter(n -> edgeList.getAllByKey2(n).isEmpty());
	}

	/**
	 * @param node        node
	 * @param includeNode true to start the path with node itself
	 * @return all ancestors of node, nearest first (in breadth first order)
	 */
	public IList<T> getAncestorPath(T node, boolean includeNode) {
		IList<T> path = getParentNodes(node, true);
		path.remove(node);
		if (includeNode) {
			path.add(0, node);
		}
		return path;
	}

	/**
	 * @return graph with node and all its descendants and the edges between them
	 */
	public Graph<T> getDescendantGraph(T node) {
		return getSubgraph(node, true);
	}

	/**
	 * @return graph with node and all its ancestors and the edges between them
	 */
	public Graph<T> getAncestorGraph(T node) {
		return getSubgraph(node, false);
	}

	/**
	 * @return graph with node, its ancestors and its descendants
	 */
	public Graph<T> getAncestorDescendantGraph(T node) {
		Graph<T> graph = getAncestorGraph(node);
		graph.merge(getDescendantGraph(node));
		return graph;
	}

	Graph<T> getSubgraph(T node, boolean desc) {
		Set<T> nodes = new HashSet<>(getReachable(node, desc));
		nodes.add(node);
		return getSubgraph(nodes);
	}

	/** @return graph with the specified nodes (in the order of this graph) and the edges between them */
	Graph<T> getSubgraph(Set<T> nodes) {
		Graph<T> graph = new Graph<>();
		for (T n : nodeList) {
			if (nodes.contains(n)) {
				graph.addNode(n);
			}
		}
		for (Edge<T> edge : edgeList) {
			if (nodes.contains(edge.start) && nodes.contains(edge.end)) {
				graph.addEdge(edge.copy());
			}
		}
		return graph;
	}

	/**
	 * @return all paths from node following the edges, each ends at a node without further children
	 *         or where it would return to a node already on the path
	 */
	public IList<IList<T>> getDescendantPaths(T node) {
		return getPaths(node, true);
	}

	/**
	 * @return all paths from node following the edges backwards, see {@link #getDescendantPaths}
	 */
	public IList<IList<T>> getAncestorPaths(T node) {
		return getPaths(node, false);
	}

	IList<IList<T>> getPaths(T node, boolean desc) {
		IList<IList<T>> paths = GapList.create();
		addPaths(GapList.create(node), desc, paths);
		return paths;
	}

	void addPaths(IList<T> path, boolean desc, IList<IList<T>> paths) {
		T last = path.getLast();
		boolean end = true;
		for (T n : (desc ? getChildNodes(last, false) : getParentNodes(last, false))) {
			if (!path.contains(n)) {
				end = false;
				IList<T> p = path.copy();
				p.add(n);
				addPaths(p, desc, paths);
			}
		}
		if (end) {
			paths.add(path);
		}
	}

	/**
	 * @return the weakly connected parts of the graph, each as a graph
	 */
	public IList<Graph<T>> getSubgraphs() {
		IList<Graph<T>> graphs = GapList.create();
		Set<T> done = new HashSet<>();
		for (T node : nodeList) {
			if (done.contains(node)) {
				continue;
			}
			Set<T> nodes = new HashSet<>();
			Deque<T> todo = new ArrayDeque<>();
			nodes.add(node);
			todo.add(node);
			while (!todo.isEmpty()) {
				T n = todo.remove();
				IList<T> nears = getChildNodes(n, false);
				nears.addAll(getParentNodes(n, false));
				for (T near : nears) {
					if (nodes.add(near)) {
						todo.add(near);
					}
				}
			}
			done.addAll(nodes);
			graphs.add(getSubgraph(nodes));
		}
		return graphs;
	}

	//
	// Cycles
	//

	/**
	 * @return number of cycles, i.e. of groups of two or more nodes which can all be reached from each other
	 */
	public int getNumCycles() {
		return getCycles().size();
	}

	/**
	 * @param index index of cycle
	 * @return graph with the nodes of the cycle and the edges between them
	 */
	public Graph<T> getCycle(int index) {
		return getSubgraph(new HashSet<>(getCycles().get(index)));
	}

	IList<IList<T>> getCycles() {
		if (cycles == null) {
			cycles = new CycleFinder().find();
		}
		return cycles;
	}

	/**
	 * Finds the strongly connected components with Tarjan's algorithm.
	 */
	class CycleFinder {
		final Map<T, Integer> index = new HashMap<>();
		final Map<T, Integer> lowLink = new HashMap<>();
		final Deque<T> stack = new ArrayDeque<>();
		final Set<T> onStack = new HashSet<>();
		final IList<IList<T>> found = GapList.create();

		IList<IList<T>> find() {
			for (T node : nodeList) {
				if (!index.containsKey(node)) {
					visit(node);
				}
			}
			return found;
		}

		void visit(T node) {
			int i = index.size();
			index.put(node, i);
			lowLink.put(node, i);
			stack.push(node);
			onStack.add(node);
			for (T child : getChildNodes(node, false)) {
				if (!index.containsKey(child)) {
					visit(child);
					lowLink.put(node, Math.min(lowLink.get(node), lowLink.get(child)));
				} else if (onStack.contains(child)) {
					lowLink.put(node, Math.min(lowLink.get(node), index.get(child)));
				}
			}
			if (lowLink.get(node).equals(index.get(node))) {
				Set<T> component = new HashSet<>();
				T n;
				do {
					n = stack.pop();
					onStack.remove(n);
					component.add(n);
				} while (!Objects.equals(n, node));
				if (component.size() > 1) {
					found.add(nodeList.filter(component::contains));
				}
			}
		}
	}
}
