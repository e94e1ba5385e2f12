package org.vellario.ext.org.magicwerk.brownies.core.graph;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2List;
import org.vellario.ext.org.magicwerk.brownies.collections.KeyList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.CollectionTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Tree;
import org.vellario.ext.org.magicwerk.brownies.core.conditional.ConditionalOperator;
import org.vellario.ext.org.magicwerk.brownies.core.graph.Graph.Edge;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextTools;
import org.vellario.ext.org.slf4j.Logger;

/**
 * Graph processing tools.
 */
public class GraphTools {
    static final Logger LOG = LogbackTools.getLogger();

    /**
     * Class to simplify the modification of a graph by using a conditional
     * operator for the source, target and node objects and the edges.
     */
    public static class GraphModifier<T> {
        /**
         * In modify these run per edge in a fixed order: edge first, then source or target, then
         * node.
         */
        ConditionalOperator<T> srcTransformers = new ConditionalOperator<T>();
        ConditionalOperator<T> dstTransformers = new ConditionalOperator<T>();
        ConditionalOperator<T> nodeTransformers = new ConditionalOperator<T>();
        ConditionalOperator<Graph.Edge<T>> edgeTransfomers = new ConditionalOperator<Graph.Edge<T>>();

        public ConditionalOperator<T> getSrcTransformers() {
            return srcTransformers;
        }

        public GraphModifier<T> setSrcTransformers(ConditionalOperator<T> srcTransformers) {
            this.srcTransformers = srcTransformers;
            return this;
        }

        public ConditionalOperator<T> getDstTransformers() {
            return dstTransformers;
        }

        public GraphModifier<T> setDstTransformers(ConditionalOperator<T> dstTransformers) {
            this.dstTransformers = dstTransformers;
            return this;
        }

        public ConditionalOperator<T> getNodeTransformers() {
            return nodeTransformers;
        }

        public GraphModifier<T> setNodeTransformers(ConditionalOperator<T> nodeTransformers) {
            this.nodeTransformers = nodeTransformers;
            return this;
        }

        public ConditionalOperator<Graph.Edge<T>> getEdgeTransfomers() {
            return edgeTransfomers;
        }

        public GraphModifier<T> setEdgeTransfomers(ConditionalOperator<Graph.Edge<T>> edgeTransfomers) {
            this.edgeTransfomers = edgeTransfomers;
            return this;
        }

        /**
         * Modify graph with specified modifier object
         * 
         * @param graph Graph to modify
         * @return Graph copy with modifications applied
         */
        public Graph<T> modify(Graph<T> graph) {
            Graph<T> newGraph = new Graph<T>();
            for (Edge<T> edge : graph.getEdges()) {
                // The edge transformer runs first, then the start and end transformers, then the
                // node transformer on both ends. A null from any node step drops the edge. Data is
                // taken from the original edge, not the transformed one. Nodes without edges are
                // not carried over.
                Edge<T> newEdge = edgeTransfomers.apply(edge);
                T newSrc = srcTransformers.apply(newEdge.getStart());
                T newDst = dstTransformers.apply(newEdge.getEnd());
                newSrc = nodeTransformers.apply(newSrc);
                newDst = nodeTransformers.apply(newDst);
                if (newSrc != null && newDst != null) {
                    Edge<T> e = new Edge<T>(newSrc, newDst);
                    e.setData(edge.getData());
                    newGraph.addEdge(e);
                }
            }
            return newGraph;
        }
    }

    public static <T> Set<T> getStartNodes(Graph<T> graph) {
        // A start node has no incoming edge. A node with no edges at all is both a start and an
        // end node. A node whose only edge is a self-reference is neither.
        Set<T> nodes = new HashSet<>();
        nodes.addAll(graph.getNodes());
        for (Edge<T> edge : graph.getEdges()) {
            nodes.remove(edge.getEnd());
        }
        return nodes;
    }

    public static <T> Set<T> getEndNodes(Graph<T> graph) {
        Set<T> nodes = new HashSet<>();
        nodes.addAll(graph.getNodes());
        for (Edge<T> edge : graph.getEdges()) {
            nodes.remove(edge.getStart());
        }
        return nodes;
    }

    /**
     * Get sub graph containing one node which matches specified predicate
     * 
     * @param <T> Node type
     * @param graph Graph
     * @param predicate Predicate to apply
     * @return New graph (single sub graph) or null
     */
    public static <T> Graph<T> getSubgraphIf(Graph<T> graph, Predicate<T> predicate) {
        // Returns the first subgraph holding any node that matches, or null if none does.
        for (Graph<T> g : graph.getSubgraphs()) {
            for (T n : g.nodeList) {
                if (predicate.test(n)) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * For all paths A to B remove the edges of shorter paths which are not part of longer paths.
     * 
     * @param graph graph to change
     */
    public static <T> void removeShorterPaths(Graph<T> graph) {
        // Edges are only collected during the scan and removed afterwards, so paths for later
        // start nodes are still read from the unchanged graph. Each entry is a two-element list
        // holding start and end node.
        IList<IList<T>> removes = GapList.create();
        for (T startNode : graph.getStartNodes()) {
            IList<IList<T>> paths = graph.getDescendantPaths(startNode);
            Key1List<IList<T>, T> pathMap = new Key1List.Builder<IList<T>, T>().withKey1Map(p -> p.getLast())
                    .withContent(paths).build();
            Set<T> endNodes = pathMap.getDistinctKeys1();
            for (T endNode : endNodes) {
                IList<IList<T>> ps = pathMap.getAllByKey1(endNode);
                ps.sort(Comparator.comparing(l -> l.size()));
                // Paths to the same end node are sorted by length, so left is never longer than
                // right. When a longer path contains left, the edges of left it does not use are
                // queued and left is dropped. l is stepped back so the path that slid into slot l
                // is checked next.
                for (int l = 0; l < ps.size() - 1; l++) {
                    IList<T> left = ps.get(l);
                    for (int r = l + 1; r < ps.size(); r++) {
                        IList<T> right = ps.get(r);
                        assert left.size() <= right.size();
                        if (left.size() < right.size()) {
                            IList<T> subRight = CollectionTools.getSubPath(right, left);
                            if (subRight != null) {
                                removes.addAll(getEdgesToRemove(left, subRight));
                                ps.remove(l);
                                l--;
                                break;
                            }
                        }
                    }
                }
            }
        }
        for (IList<T> remove : removes) {
            graph.removeEdge(remove.get(0), remove.get(1));
        }
    }

    static <T> IList<IList<T>> getEdgesToRemove(IList<T> left, IList<T> right) {
        IList<IList<T>> edges = GapList.create();
        // Returns each consecutive pair of left that does not occur as adjacent elements in right.
        // For left [A, C] and right [A, B, C] this yields the single edge [A, C].
        for (int i = 1; i < left.size(); i++) {
            IList<T> edge = GapList.create(left.get(i - 1), left.get(i));
            if (CollectionTools.indexSubList(right, edge) == -1) {
                edges.add(edge);
            }
        }
        return edges;
    }

    /**
     * Remove all self-references, ie all edges A => A.
     * 
     * @param graph graph to change
     */
    public static <T> void removeSelfReferences(Graph<T> graph) {
        for (Edge<T> edge : graph.getEdges()) {
            if (ObjectTools.equals(edge.getStart(), edge.getEnd())) {
                graph.removeEdge(edge);
            }
        }
    }

    /**
     * Reverse the direction of all edges. An edge is kept unchanged if its reverse edge already exists.
     * 
     * @param graph graph to change
     */
    public static <T> void makeReverse(Graph<T> graph) {
        Key2List<Edge<T>, T, T> edges = graph.edgeList;
        int size = edges.size();
        // Removing an edge shifts the following edges down one slot. i is stepped back to read
        // that slot again, and size shrinks because one original edge is done. An edge whose
        // reverse already exists stays as it is, so A->B and B->A both remain.
        for (int i = 0; i < size; i++) {
            Edge<T> edge = edges.get(i);
            Edge<T> revEdge = new Edge<>(edge.getEnd(), edge.getStart());
            if (graph.getEdge(revEdge) == null) {
                graph.addEdge(revEdge);
                graph.removeEdge(edge);
                i--;
                size--;
            }
        }
    }

    /**
     * Make graph bidirectional by adding reverse edges for all existing edges.
     * 
     * @param graph graph to change
     */
    public static <T> void makeBidi(Graph<T> graph) {
        Key2List<Edge<T>, T, T> edges = graph.edgeList;
        int size = edges.size();
        // size is read once, so the loop covers only the first size entries and does not reverse
        // edges it has just added.
        for (int i = 0; i < size; i++) {
            Edge<T> edge = edges.get(i);
            edge = new Edge<>(edge.getEnd(), edge.getStart());
            graph.addEdge(edge);
        }
    }

    /**
     * Topological union of two graphs.
     * 
     * @param graph1 first graph
     * @param graph2 second graph
     * @return graph
     */
    public static <T> Graph<T> union(Graph<T> graph1, Graph<T> graph2) {
        Graph<T> g = graph1.copy();
        graph2.nodeList.forEach(n -> g.addNode(n));
        graph2.edgeList.forEach(e -> g.addEdge(e));
        return g;
    }

    /**
     * Topological intersection of two graphs, ie graph with edge (a,b) exists if edge (a,b) exists in both
     * first graph and second graph. Nodes and edges cropped (node and edge data is not kept).
     * 
     * @param graph1 first graph
     * @param graph2 second graph
     * @return graph
     */
    public static <T> Graph<T> intersect(Graph<T> graph1, Graph<T> graph2) {
        Graph<T> g = graph1.crop();
        CollectionTools.intersect(graph1.nodeList, graph2.nodeList).forEach(n -> g.addNode(n));
        CollectionTools.intersect(graph1.edgeList, graph2.edgeList).forEach(e -> g.addEdge(e));
        return g;
    }

    /**
     * Topological minus of two graphs, ie graph with edge (a,b) exists if edge (a,b) exists in first graph and
     * does not exist in second graph. Nodes and edges cropped (node and edge data is not kept).
     * 
     * @param graph1 first graph
     * @param graph2 second graph
     * @return graph
     */
    public static <T> Graph<T> minus(Graph<T> graph1, Graph<T> graph2) {
        Graph<T> g = graph1.crop();
        CollectionTools.minus(graph1.nodeList, graph2.nodeList).forEach(n -> g.addNode(n));
        CollectionTools.minus(graph1.edgeList, graph2.edgeList).forEach(e -> g.addEdge(e));
        return g;
    }

    /**
     * Convert type of data element of nodes.
     * 
     * @param graph graph to convert
     * @param convert convert operator
     * @return converted graph
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T, R> Graph<R> convert(Graph<T> graph, Function<T, R> convert) {
        Graph<R> g = (Graph<R>) graph.crop();
        // convert is applied once per node and again for each edge end. It must map equal inputs
        // to equal outputs for edges to meet the converted nodes.
        graph.nodeList.forEach(n -> g.addNode(convert.apply(n)));
        graph.edgeList.forEach(e -> {
            Graph.Edge<R> e2 = (Graph.Edge<R>) (Graph.Edge) e.copy();
            e2.start = convert.apply(e.start);
            e2.end = convert.apply(e.end);
            g.addEdge(e2);
        });
        return g;
    }

    //
    // Create graph
    //

    /**
     * Key for combineNodes. Two nodes are combined only if both lists are equal, so the order of
     * parents and children matters.
     */
    static class ParentChildNodes<T> {
        List<T> parentNodes;
        List<T> childNodes;
        @Override
        public int hashCode() {
            return ObjectTools.hashCode(parentNodes, childNodes);
        }
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ParentChildNodes) {
                ParentChildNodes<?> that = (ParentChildNodes<?>) obj;
                return ObjectTools.equalsObjects(this, that,
                        this.parentNodes, that.parentNodes,
                        this.childNodes, that.childNodes);
            } else {
                return false;
            }
        }
    }

    /**
     * Merge all specified graphs into one. Equal nodes and edges are merged.
     * 
     * @param graphs list of graphs to merge
     * @return result graph
     */
    public static <T> Graph<T> mergeGraphs(List<Graph<T>> graphs) {
        Graph<T> newGraph = new Graph<>();
        // An empty list gives an empty graph.
        for (Graph<T> graph : graphs) {
            newGraph.merge(graph);
        }
        return newGraph;
    }

    /**
     * Reduce cycles by writing all cycles as a single node.
     * 
     * @param graph input graph
     * @return created graph
     */
    public static Graph<String> reduceCyclesGraph(Graph<String> graph) {
        Graph<IList<String>> newGraph = reduceCycles(graph);
        // The node list of each cycle is joined into one string by TextTools.joinLines.
        return transformGraph(newGraph, TextTools::joinLines);
    }

    /**
     * Combine nodes of graph, which cannot be separated by edges and where there are no other edges to and from them.
     * 
     * @param graph input graph
     * @return created graph
     */
    public static Graph<String> combineNodesGraph(Graph<String> graph) {
        Graph<IList<String>> newGraph = combineNodes(graph);
        return transformGraph(newGraph, TextTools::joinLines);
    }

    /**
     * Transform graph data type.
     * 
     * @param graph input graph
     * @param transformer operator which creates the transformed nodes
     * @return created graph
     */
    public static <T, R> Graph<R> transformGraph(Graph<T> graph, Function<T, R> transformer) {
        Graph<T> newGraph = new Graph<>(graph);
        for (T node : newGraph.getNodes()) {
            @SuppressWarnings("unchecked")
            R newNode = transformer.apply(node);
            newGraph.replaceNode(node, (T) newNode);
        }
        return (Graph<R>) newGraph;
    }

    /**
     * Combine all directly connected nodes. Ie nodes (a) and (b) are combined as (a-b) if node a is only connected
     * to node b and no other nodes, and node b is only connected to node a and no other nodes.
     * 
     * @param graph input graph
     * @return created graph
     */
    public static <T> Graph<IList<T>> combineConnectedNodes(Graph<T> graph) {
        // Each node is first wrapped in a single-element list. nodeMap maps every original node to
        // its list.
        Graph<IList<T>> result = transformGraph(graph, e -> GapList.create(e));
        Map<T, IList<T>> nodeMap = new HashMap<>();
        for (IList<T> node : result.getNodes()) {
            nodeMap.put(node.getSingle(), node);
        }

        // Explicitly test all connected nodes
        Graph<T> g = graph.copy();
        List<T> nodes = graph.getNodes();
        for (T srcNode : nodes) {
            IList<T> childNodes = graph.getChildNodes(srcNode, false);
            for (T tgtNode : childNodes) {
                boolean removedSrcTgt = g.removeEdge(srcNode, tgtNode);
                // The copy holds every edge of graph at this point, since each removal is undone
                // before the next.
                assert removedSrcTgt;
                boolean removedTgtSrc = g.removeEdge(tgtNode, srcNode);

                // Test if src node has many connections
                Graph<IList<T>> g2 = combineNodes(g);

                // Ensure that src and tgt now point to same node, i.e. src and tgt are strongly connected
                if (isReduced(g, g2, srcNode, tgtNode)) {
                    // Merge src and tgt nodes in result graph
                    IList<Edge<IList<T>>> edges = g2.getEdges();
                    for (Edge<IList<T>> edge : edges) {
                        IList<T> srcNodes = edge.getStart();
                        srcNodes = mergeCombinedNodes(result, nodeMap, srcNodes);
                        IList<T> tgtNodes = edge.getEnd();
                        tgtNodes = mergeCombinedNodes(result, nodeMap, tgtNodes);
                    }
                }
                g.addEdge(srcNode, tgtNode);
                if (removedTgtSrc) {
                    g.addEdge(tgtNode, srcNode);
                }
            }
        }
        return result;
    }

    static <T> boolean isReduced(Graph<T> g, Graph<IList<T>> g2, T srcNode, T tgtNode) {
        // There must be a reduction
        if (g2.getNodes().size() == g.getNodes().size()) {
            return false;
        }
        // src and tgt must now point to the same node
        if (g2.hasNode(GapList.create(srcNode, tgtNode))) {
            return true;
        }
        if (g2.hasNode(GapList.create(tgtNode, srcNode))) {
            return true;
        }
        return false;
    }

    static <T> IList<T> mergeCombinedNodes(Graph<IList<T>> result, Map<T, IList<T>> nodeMap, IList<T> nodes) {
        // The list of the first node is the merge target. Every other node whose list differs is
        // merged into it in result, and the target is then replaced by a copy that also holds the
        // mergee's nodes; nodeMap then maps all of them to that copy. Returns null for an empty
        // nodes list.
        IList<T> merged = null;
        for (T n : nodes) {
            IList<T> mergee = nodeMap.computeIfAbsent(n, e -> GapList.create(e));
            if (merged == null) {
                merged = mergee;
            } else if (mergee != merged) {
                // Merge
                boolean done = result.mergeNode(mergee, merged);
                assert done;
                IList<T> merged2 = merged.copy();
                merged2.addAll(mergee);
                done = result.replaceNode(merged, merged2);
                assert done;
                merged = merged2;
                for (T m : merged) {
                    nodeMap.put(m, merged);
                }
            }
        }
        return merged;
    }

    /**
     * Combine nodes if they have the same parent and child nodes.
     * Nodes must not have edges between them.
     * Nodes must not have self-references. 
     * This function can be used to reduce space requirements for graphs.
     * Returned graphs have node data of type IList&lt;T&gt;.
     * 
     * @param graph graph to be changed
     * @return new graph
     */
    public static <T> Graph<IList<T>> combineNodes(Graph<T> graph) {
        List<T> nodes = graph.getNodes();

        // Each entry holds the parent and child lists of the node at the same index in nodes.
        KeyList<ParentChildNodes<T>> nearNodes = new KeyList.Builder<ParentChildNodes<T>>().withElemSet().build();
        for (int i = 0; i < nodes.size(); i++) {
            T node = nodes.get(i);
            ParentChildNodes<T> nears = new ParentChildNodes<>();
            nears.parentNodes = graph.getParentNodes(node, false);
            nears.childNodes = graph.getChildNodes(node, false);
            nearNodes.add(nears);
        }
        assert nearNodes.size() == nodes.size();

        Graph<IList<T>> combinedGraph = new Graph<>();
        IList<IList<T>> combinedNodes = GapList.create();
        combinedNodes.initMult(nodes.size(), null);
        List<T> removedNodes = GapList.create();

        // Entries are set to null once grouped, so indexOf only finds nodes not yet combined. The
        // first node of each group keeps its slot in combinedNodes. The others stay null there and
        // are listed in removedNodes. Example: with only edges A->X and B->X, A and B share
        // parents and children and become [A, B] with edge [A, B]->[X].
        for (int i = 0; i < nodes.size(); i++) {
            // ToDo: performance! Precalculate which nodes are interesting
            ParentChildNodes<T> nears = nearNodes.get(i);
            if (nears != null) {
                nearNodes.set(i, null);
                T node = nodes.get(i);
                IList<T> combined = GapList.create(node);
                combinedNodes.set(i, combined);
                for (;;) {
                    int index = nearNodes.indexOf(nears);
                    if (index == -1) {
                        break;
                    }
                    nearNodes.set(index, null);
                    node = nodes.get(index);
                    combined.add(node);
                    removedNodes.add(node);
                }
                combinedGraph.addNode(combined);
            }
        }
        assert combinedNodes.size() == nodes.size();

        Key2List<Edge<T>, T, T> edges = graph.getEdges();
        // Edges touching a removed node are skipped. The first node of each group has the same
        // parents and children, so its edges stand for the whole group.
        for (Edge<T> edge : edges) {
            T start = edge.getStart();
            T end = edge.getEnd();
            if (removedNodes.contains(start) || removedNodes.contains(end)) {
                continue;
            }

            int startIndex = nodes.indexOf(start);
            int endIndex = nodes.indexOf(end);
            combinedGraph.addEdge(combinedNodes.get(startIndex), combinedNodes.get(endIndex), edge.getData());
        }
        return combinedGraph;
    }

    /**
     * Transform graph by applying transform operator to each node and then combining all duplicate
     * results into one node. Edges are adjusted accordingly.
     * 
     * @param graph graph
     * @param op transform operator
     * @return transformed graph
     */
    public static <T> Graph<List<T>> combineTransformedNodes(Graph<T> graph, UnaryOperator<T> op) {
        Graph<List<T>> newGraph = new Graph<>();
        // Nodes are grouped by the result of op, and each group becomes one node holding the
        // original nodes. op is applied again to edge ends, so it must give the same result each
        // time for edges to find their group.
        Key1List<T, T> opNodes = new Key1List.Builder<T, T>().withKey1Map(op).withContent(graph.getNodes()).build();
        for (T mappedNode : opNodes.getAllKeys1()) {
            List<T> nodes = opNodes.getAllByKey1(mappedNode);
            newGraph.addNode(nodes);
            Key2List<Edge<T>, T, T> edges = graph.getEdges(nodes);
            for (Edge<T> edge : edges) {
                T startNode = op.apply(edge.getStart());
                T endNode = op.apply(edge.getEnd());
                // An edge with both ends in one group becomes a self-reference on that group's
                // node.
                if (startNode.equals(mappedNode)) {
                    if (endNode.equals(mappedNode)) {
                        newGraph.addEdge(nodes, nodes);
                    } else {
                        List<T> end = opNodes.getAllByKey1(endNode);
                        newGraph.addEdge(nodes, end);
                    }
                } else if (endNode.equals(mappedNode)) {
                    List<T> start = opNodes.getAllByKey1(startNode);
                    newGraph.addEdge(start, nodes);
                } else {
                    List<T> start = opNodes.getAllByKey1(startNode);
                    List<T> end = opNodes.getAllByKey1(endNode);
                    newGraph.addEdge(start, end);
                }
            }
        }
        return newGraph;
    }

    /**
     * Replace all references of cutNode by addNode.
     * 
     * @param graph graph to change
     * @param cutNode node which should be removed
     * @param addNode node which should get all references
     * @param createSelfRef if false, references of addNode are not changed if they would create self reference
     */
    public static <T> void mergeNode(Graph<T> graph, T cutNode, T addNode, boolean createSelfRef) {
        List<T> nodes = graph.getChildNodes(cutNode, false);
        // Child edges of cutNode are re-created from addNode, and a self-reference on cutNode
        // becomes one on addNode. When createSelfRef is false, neighbours equal to addNode are
        // skipped.
        for (T node : nodes) {
            if (!createSelfRef) {
                if (node.equals(addNode)) {
                    continue;
                }
            }
            if (node.equals(cutNode)) {
                node = addNode;
            }
            graph.addEdge(addNode, node);
        }
        nodes = graph.getParentNodes(cutNode, false);
        for (T node : nodes) {
            if (!createSelfRef) {
                if (node.equals(addNode)) {
                    continue;
                }
            }
            if (node.equals(cutNode)) {
                node = addNode;
            }
            graph.addEdge(node, addNode);
        }
        // cutNode is removed only after both neighbour lists have been read.
        graph.removeNode(cutNode);
    }

    /**
     * Reduce cycles by writing all cycles as a single node.
     * 
     * @param graph input graph
     * @return created graph
     */
    public static <T> Graph<IList<T>> reduceCycles(Graph<T> graph) {
        IList<IList<T>> reducedNodes = GapList.create();
        Graph<IList<T>> reducedGraph = new Graph<>();
        Map<T, Integer> cycleMap = new HashMap<>();

        // Short-cut: Create one node for each cycle
        int num = graph.getNumCycles();
        for (int i = 0; i < num; i++) {
            Graph<T> cycle = graph.getCycle(i);
            IList<T> cycleNodes = cycle.getNodes();
            for (T cycleNode : cycleNodes) {
                cycleMap.put(cycleNode, i);
            }
            reducedNodes.add(cycleNodes);
            reducedGraph.addNode(cycleNodes);
        }

        // Add all other nodes and connect nearNodes
        for (T node : graph.getNodes()) {
            Integer index = cycleMap.get(node);
            IList<T> reducedNode;
            if (index != null) {
                reducedNode = reducedNodes.get(index);
            } else {
                reducedNode = GapList.create(node);
                reducedGraph.addNode(reducedNode);
            }
            List<T> childNodes = graph.getChildNodes(node, false);
            for (T childNode : childNodes) {
                Integer childIndex = cycleMap.get(childNode);
                IList<T> reducedChildNode;
                if (childIndex == null) {
                    reducedChildNode = GapList.create(childNode);
                } else {
                    reducedChildNode = reducedNodes.get(childIndex);
                }
                // Skip possible edges inside cycle
                if (childIndex != null && childIndex.equals(index)) {
                    continue;
                }
                reducedGraph.addEdge(reducedNode, reducedChildNode);
            }
        }
        return reducedGraph;
    }

    //
    // Create tree
    //

    /**
     * Duplicate mode for tree. Defines how to handle duplicates nodes
     * referenced multiple times.
     */
    public enum DuplicateMode {
        /** Fail when duplicates are encountered. */
        FAIL,
        /** Create tree without duplicate nodes. */
        NONE,
        /** Replace branches with duplicate nodes by a single node. */
        NODE,
        /** Duplicate everything branch. This can lead to extremely deep trees. */
        TREE,
        /** Mode TREE but duplicate a branch only once. */
        TREE_OR_NODE
    }

    /**
     * Create tree of all nodes connected using descendant edges.
     * 
     * @param graph graph to use as base
     * @param node start node
     * @param dupMode mode to handle duplicate branches
     * @return tree
     */
    public static <T> Tree<T> createDescendantTree(Graph<T> graph, T node, DuplicateMode dupMode) {
        return doCreateTree(graph, node, dupMode, true);
    }

    /**
     * Create tree of all nodes connected using ancestor edges.
     * 
     * @param graph graph to use as base
     * @param node start node
     * @param dupMode mode to handle duplicate branches
     * @return tree
     */
    public static <T> Tree<T> createAncestorTree(Graph<T> graph, T node, DuplicateMode dupMode) {
        return doCreateTree(graph, node, dupMode, false);
    }

    static <T> Tree<T> doCreateTree(Graph<T> graph, T node, DuplicateMode dupMode, boolean desc) {
        CheckTools.checkNonNull(graph, "graph");
        CheckTools.checkNonNull(node, "node");
        CheckTools.checkNonNull(dupMode, "dupMode");

        Set<T> visited = new HashSet<>();
        IList<T> stack = new KeyList.Builder<T>().withElemSet().build();
        return doCreateTree(graph, node, visited, stack, dupMode, desc);
    }

    /**
     * Creates the tree for the specified (sub-) graph and starting node.
     * 
     * @param graph Already restricted (sub-) graph
     * @param node Starting node for this tree
     * @param visited Nodes visited
     * @param stack Stack of visited nodes in order to detect cycles
     * @param dupMode Duplicate mode
     * @param desc true to follow child nodes, false to follow parent nodes
     * @return Generated tree, <code>null</code> for node already visited with mode {@link DuplicateMode#NONE}
     */
    static <T> Tree<T> doCreateTree(Graph<T> graph, T node, Set<T> visited, IList<T> stack, DuplicateMode dupMode, boolean desc) {
        // visited spans the whole traversal, while stack holds only the current path. A node
        // reached a second time is a duplicate, even when it comes through two branches that form
        // no cycle. FAIL throws, NONE omits it, and NODE adds it as a leaf. TREE expands it again
        // but throws if it is already on the current path. TREE_OR_NODE makes it a leaf in that
        // case.
        if (!visited.add(node)) {
            if (dupMode == DuplicateMode.FAIL) {
                throw CheckTools.error("Graph has cycles");
            } else if (dupMode == DuplicateMode.NONE) {
                return null;
            } else if (dupMode == DuplicateMode.NODE) {
                return new Tree<>(node);
            } else if (dupMode == DuplicateMode.TREE) {
                if (!stack.addIfAbsent(node)) {
                    throw CheckTools.error("Mode TREE not allowed if graph has cycles");
                }
            } else if (dupMode == DuplicateMode.TREE_OR_NODE) {
                if (!stack.addIfAbsent(node)) {
                    return new Tree<>(node);
                }
            } else {
                throw new AssertionError();
            }
        } else {
            stack.add(node);
        }
        // The early returns above never push onto stack, so only calls that reach here pop at the
        // end.
        Tree<T> tree = new Tree<T>(node);
        List<T> nodes;
        if (desc) {
            nodes = graph.getChildNodes(node, false);
        } else {
            nodes = graph.getParentNodes(node, false);
        }
        // reverse is never set, so ancestor trees also hang the found nodes below the start node.
        boolean reverse = false;
        for (T n : nodes) {
            Tree<T> t = doCreateTree(graph, n, visited, stack, dupMode, desc);
            if (t != null) {
                if (reverse) {
                    t.addNode(tree);
                } else {
                    tree.addNode(t);
                }
            }
        }
        stack.removeLast();
        return tree;
    }

    /**
     * Create graph using root node and a function to get the connecting nodes.
     * 
     * @param root root node
     * @param followFunction function to get connecting nodes
     * @return created graph
     */
    public static <T> Graph<T> createGraph(T root, Function<T, Collection<T>> followFunction) {
        Graph<T> graph = new Graph<>();
        doCreateGraph(graph, root, followFunction);
        return graph;
    }

    static <T> void doCreateGraph(Graph<T> graph, T node, Function<T, Collection<T>> followFunction) {
        // There is no visited check. A node reachable along several routes is expanded on each,
        // and a cycle in followFunction recurses without end. followFunction must not return null,
        // as forEach is called on its result.
        graph.addNode(node);
        Collection<T> children = followFunction.apply(node);
        children.forEach(n -> {
            graph.addEdge(node, n);
            doCreateGraph(graph, n, followFunction);
        });
    }

    /**
     * Create graph from a set of containers, denoting the content of these containers.
     * Containers are connected if one is a subset of the other.
     * 
     * @param containers containers containing elements
     * @param extractor function to extract elements from containers
     * @return created graph
     */
    public static <T, E> Graph<T> createGraphFromSets(Collection<T> containers, Function<T, Collection<E>> extractor) {
        Graph<T> graph = new Graph<T>();
        IList<T> cs = GapList.create(containers);
        // Every pair is compared once, and extractor runs again for each pair. Edges go from r2 to
        // r1 when compareSets reports SUBSET, and from r1 to r2 for SUPERSET. Other pairs only add
        // both nodes. With fewer than two containers the inner loop never runs and the graph stays
        // empty.
        for (int i = 0; i < cs.size(); i++) {
            T r1 = cs.get(i);
            for (int j = i + 1; j < cs.size(); j++) {
                T r2 = cs.get(j);
                Set<E> s1 = new HashSet<>(extractor.apply(r1));
                Set<E> s2 = new HashSet<>(extractor.apply(r2));
                CollectionTools.SetCompare c = CollectionTools.compareSets(s1, s2);
                if (c == CollectionTools.SetCompare.SUBSET) {
                    graph.addEdge(r2, r1);
                } else if (c == CollectionTools.SetCompare.SUPERSET) {
                    graph.addEdge(r1, r2);
                } else {
                    graph.addNode(r1);
                    graph.addNode(r2);
                }
            }
        }
        return graph;
    }

}
