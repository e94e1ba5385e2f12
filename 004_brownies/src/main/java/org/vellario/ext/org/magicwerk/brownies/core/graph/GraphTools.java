package org.vellario.ext.org.magicwerk.brownies.core.graph;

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
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextTools;

/**
 * Graph processing tools.
 */
public class GraphTools<T> {

    /**
     * Class to simplify the modification of a graph by using a conditional
     * operator for the source, target and node objects and the edges.
     */
    public static class GraphModifier<T> {
        /**
         * In modify these run per edge in a fixed order: edge first, then source or target, then
         * node.
         */
        ConditionalOperator<T> srcTransformers = new ConditionalOperator<>();
        ConditionalOperator<T> dstTransformers = new ConditionalOperator<>();
        ConditionalOperator<T> nodeTransformers = new ConditionalOperator<>();
        ConditionalOperator<Graph.Edge<T>> edgeTransfomers = new ConditionalOperator<>();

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

        public ConditionalOperator<Edge<T>> getEdgeTransfomers() {
            return edgeTransfomers;
        }
        
        public GraphModifier<T> setEdgeTransfomers(ConditionalOperator<Edge<T>> edgeTransfomers) {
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
            // Only edges are copied into the new graph, so nodes of the input without any edge are
            // not in the result.
            Graph<T> newGraph = new Graph<>();
            for (Edge<T> edge : graph.getEdges()) {
                Edge<T> newEdge = edgeTransfomers.apply(edge);
                // Source and target transformers see the ends of the transformed edge. The node
                // transformer then runs on their results, so it applies to both ends.
                T newSrc = srcTransformers.apply(newEdge.getStart());
                T newDst = dstTransformers.apply(newEdge.getEnd());
                newSrc = nodeTransformers.apply(newSrc);
                newDst = nodeTransformers.apply(newDst);
                // A null from any node transformer drops the edge.
                if ((newSrc != null) && (newDst != null)) {
                    Edge<T> e = new Edge<>(newSrc, newDst);
                    // Data is taken from the input edge, not from the transformed one.
                    e.setData(edge.getData());
                    newGraph.addEdge(e);
                }
            }
            return newGraph;
        }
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
        // Returns the first subgraph that has any matching node, or null if no node matches.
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
     * Remove edges with start node equal to end node.
     * 
     * @param <T> Node type
     * @param graph Graph
     */
    public static <T> void removeSelfReferences(Graph<T> graph) {
        for (Edge<T> edge : graph.getEdges()) {
            if (ObjectTools.equals(edge.getStart(), edge.getEnd())) {
                graph.removeEdge(edge);
            }
        }
    }

    /**
     * Reverse all edges of a graph. Edges whose reverse edge already exists
     * are kept unchanged.
     * 
     * @param <T> Node type
     * @param graph Graph
     */
    public static <T> void makeReverse(Graph<T> graph) {
        // After a removal both i and size are decremented. The removed edge shifts later edges
        // down by one, and the loop must stop before the reversed edges added during it.
        Key2List<Edge<T>, T, T> edges = graph.edgeList;
        int size = edges.size();
        for (int i = 0; i < size; i++) {
            Edge<T> edge = edges.get(i);
            Edge<T> revEdge = new Edge<>(edge.getEnd(), edge.getStart());
            // An edge whose reverse already exists is left as is, so A->B and B->A both stay.
            if (graph.getEdge(revEdge) == null) {
                graph.addEdge(revEdge);
                
                graph.removeEdge(edge);
                i--;
                size--;
            }
        }
    }

    /**
     * Make a graph bi-directional.
     * 
     * @param <T> Node type
     * @param graph Graph
     */
    public static <T> void makeBidi(Graph<T> graph) {
        Key2List<Edge<T>, T, T> edges = graph.edgeList;
        // size is taken before the loop, so the reverse edges added inside it are not reversed
        // again.
        int size = edges.size();
        for (int i = 0; i < size; i++) {
            Edge<T> edge = edges.get(i);
            edge = new Edge<>(edge.getEnd(), edge.getStart());
            graph.addEdge(edge);
        }
    }

    /**
     * Make union for two graphs
     * 
     * @param <T> Node type
     * @param graph1 First graph
     * @param graph2 Second graph
     * @return New graph
     */
    public static <T> Graph<T> union(Graph<T> graph1, Graph<T> graph2) {
        // graph2's nodes are added separately so that nodes without edges are kept too.
        Graph<T> g = graph1.copy();
        graph2.nodeList.forEach(n -> g.addNode(n));
        graph2.edgeList.forEach(e -> g.addEdge(e));
        return g;
    }

    /**
     * Make intersection for two graphs
     * 
     * @param <T> Node type
     * @param graph1 First graph
     * @param graph2 Second graph
     * @return New graph
     */
    public static <T> Graph<T> intersect(Graph<T> graph1, Graph<T> graph2) {
        Graph<T> g = graph1.crop();
        CollectionTools.intersect(graph1.nodeList, graph2.nodeList).forEach(n -> g.addNode(n));
        CollectionTools.intersect(graph1.edgeList, graph2.edgeList).forEach(e -> g.addEdge(e));
        return g;
    }

    /**
     * Make a graph by subtracting second graph from first graph
     * 
     * @param <T> Node type
     * @param graph1 First graph
     * @param graph2 Second graph
     * @return New graph
     */
    public static <T> Graph<T> minus(Graph<T> graph1, Graph<T> graph2) {
        Graph<T> g = graph1.crop();
        CollectionTools.minus(graph1.nodeList, graph2.nodeList).forEach(n -> g.addNode(n));
        CollectionTools.minus(graph1.edgeList, graph2.edgeList).forEach(e -> g.addEdge(e));
        graph2.nodeList.forEach(n -> g.removeNode(n));
        return g;
    }

    /**
     * Convert a graph of type T to a graph of type R. Useful e.g. in case
     * of a type where only the main attribute is extracted.
     * 
     * @param <T> Input node type
     * @param <R> Output node type
     * @param graph Graph to convert
     * @param convert Mapping function for node
     * @return Converted graph
     */
    @SuppressWarnings("unchecked")
    public static <T, R> Graph<R> convert(Graph<T> graph, Function<T, R> convert) {
        Graph<R> g = (Graph<R>) graph.crop();
        graph.nodeList.forEach(n -> g.addNode(convert.apply(n)));
        graph.edgeList.forEach(e -> {
            // Only start and end of the copied edge are replaced by converted values.
            Graph.Edge<R> e2 = (Graph.Edge<R>) e.copy();
            e2.start = convert.apply(e.start);
            e2.end = convert.apply(e.end);
            g.addEdge(e2);
        });
        return g;
    }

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
            if (obj instanceof ParentChildNodes<?>) {
                ParentChildNodes<?> that = (ParentChildNodes<?>) obj;
                return ObjectTools.equalsObjects(this, that, //
                        this.parentNodes, that.parentNodes, //
                        this.childNodes, that.childNodes);
            } else {
                return false;
            }
        }
    }

    /**
     * Merge collection of graph into one graph.
     * 
     * @param <T> Node type
     * @param graphs Collection of graphs to merge
     * @return Merged graph
     */
    public static <T> Graph<T> mergeGraphs(List<Graph<T>> graphs) {
        Graph<T> newGraph = new Graph<>();
        for (Graph<T> graph : graphs) {
            newGraph.merge(graph);
        }
        return newGraph;
    }

    /**
     * Combine all nodes of a graph which reference each other into one node.
     * This corresponds to one DAG for each cycle.
     * <p>
     * Input graph is not modified.
     * <p>
     * Reduce a cyclic graph to a graph of type String:
     * <ul>
     * <li>Reduce cycles with {@link #reduceCycles(Graph)}
     * <li>Join multiple nodes to a single one with {@link TextTools#joinLines(List)}
     * </ul>
     * 
     * @param graph Graph to reduce
     * @return Reduced graph
     */
    public static Graph<String> reduceCyclesGraph(Graph<String> graph) {
        // Cycles become list nodes first, and each list is then joined into one string.
        Graph<List<String>> newGraph = reduceCycles(graph);
        return transformGraph(newGraph, TextTools::joinLines);
    }

    /**
     * Combine all nodes of a graph which have the same parent and child nodes
     * into one node.
     * <p>
     * Input graph is not modified.
     * <p>
     * Combine nodes in a graph of type String to a single node:
     * <ul>
     * <li>Combine nodes with {@link #combineNodes(Graph)}
     * <li>Join multiple nodes to a single one with {@link TextTools#joinLines(List)}
     * </ul>
     * 
     * @param graph Graph
     * @return Graph where nodes were combined
     */
    public static Graph<String> combineNodesGraph(Graph<String> graph) {
        Graph<List<String>> newGraph = combineNodes(graph);
        return transformGraph(newGraph, TextTools::joinLines);
    }

    /**
     * Transform graph to another graph with only particular property
     * of nodes. E.g. a graph with String objects is created from a graph
     * with complex object from which only a name is extracted.
     * <p>
     * Input graph is not modified.
     * 
     * @param graph Graph
     * @param transformer Transformer function
     * @return Transformed graph
     */
    public static <T, R> Graph<R> transformGraph(Graph<T> graph, Function<T, R> transformer) {
        @SuppressWarnings("unchecked")
        Graph<T> newGraph = new Graph<T>((Graph<T>) graph);

        List<T> nodes = newGraph.getNodes();
        for (T node : nodes) {
            R newNode = transformer.apply(node);
            newGraph.replaceNode(node, (T) newNode);
        }
        
        return (Graph<R>) newGraph;
    }

    /**
     * Combine all nodes of a graph which have the same parent and child nodes
     * into one node.
     * <p>
     * Input graph is not modified.
     * 
     * @param graph Graph
     * @return Graph where nodes were combined
     */
    public static <T> Graph<List<T>> combineNodes(Graph<T> graph) {
        List<T> nodes = graph.getNodes();

        // Find parent and child nodes for each node
        KeyList<ParentChildNodes<T>> nearNodes = new KeyList.Builder<ParentChildNodes<T>>() //
                .withElemSet() //
                .build();
        // One entry per node, at the same index as in nodes. The assert checks that no entry was
        // dropped.
        for (int i = 0; i < nodes.size(); i++) {
            T node = nodes.get(i);
            ParentChildNodes<T> nears = new ParentChildNodes<>();
            nears.parentNodes = graph.getParentNodes(node, false);
            nears.childNodes = graph.getChildNodes(node, false);

            nearNodes.add(nears);
        }
        assert nearNodes.size() == nodes.size();

        // Combine nodes with the same neighbors into lists (combinedNodes/combinedGraph)
        Graph<List<T>> combinedGraph = new Graph<>();
        IList<List<T>> combinedNodes = GapList.create();
        // Pre-sized with nulls so set(i, ...) works by node index. Entries for nodes merged into
        // another node stay null.
        combinedNodes.initMult(nodes.size(), null);
        List<T> removedNodes = GapList.create();

        for (int i = 0; i < nodes.size(); i++) {
            // If node has not been used yet, assign it a list
            // and add all nodes with the same neighbors to it (also removing them from nearNodes)
            ParentChildNodes<T> nears = nearNodes.get(i);
            // A null entry means the node was already merged into an earlier one.
            if (nears != null) {
                // Mark current node as used (before merging neighbors)
                nearNodes.set(i, null);

                T node = nodes.get(i);
                List<T> combined = GapList.create(node);
                combinedNodes.set(i, combined);
                // Collect all other unused nodes with the same neighbors
                while (true) {
                    // The current entry was set to null just before, so indexOf only finds other
                    // nodes. Example: if A and B both have parents [X] and children [Y], A gets
                    // the list [A, B] and B goes to removedNodes.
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

        // Add edges
        Key2List<Edge<T>, T, T> edges = graph.getEdges();
        for (Edge<T> edge : edges) {
            T start = edge.getStart();
            T end = edge.getEnd();

            // Ignore edges of nodes which were combined into another node
            if (!removedNodes.contains(start) && !removedNodes.contains(end)) {
                // Both ends are kept nodes here, so their combinedNodes entries are non-null. The
                // merged nodes share the kept node's neighbors, so its edges stand for theirs.
                int startIndex = nodes.indexOf(start);
                int endIndex = nodes.indexOf(end);
                combinedGraph.addEdge(combinedNodes.get(startIndex), combinedNodes.get(endIndex), edge.getData());
            }
        }

        return combinedGraph;
    }

    /**
     * Combine the nodes of a graph by an operator specifying which nodes
     * should be combined: all nodes mapped to the same value are combined.
     * 
     * @param <T> Node type
     * @param graph Graph
     * @param op Operator mapping each node to the value by which nodes are combined
     * @return Graph with reduced node count
     */
    public static <T> Graph<List<T>> combineNodes(Graph<T> graph, UnaryOperator<T> op) {
        Graph<List<T>> newGraph = new Graph<>();

        // Groups nodes by the value op maps them to. Each group becomes one node of the result.
        Key1List<T, T> opNodes = new Key1List.Builder<T, T>() 
                .withKey1Map(op) 
                .withContent(graph.getNodes()) 
                .build();

        // Iterate over unique nodes
        for (T mappedNode : opNodes.getAllKeys1()) {
            List<T> nodes = opNodes.getAllByKey1(mappedNode);
            newGraph.addNode(nodes);

            // Iterate over edges of nodes combined
            Key2List<Edge<T>, T, T> edges = graph.getEdges(nodes);
            // op must map every edge end to a non-null value, since the mapped start is compared
            // with equals. Both ends are mapped to their groups, and an edge within one group
            // becomes a self edge on that group.
            for (Edge<T> edge : edges) {
                T startNode = op.apply(edge.getStart());
                T endNode = op.apply(edge.getEnd());

                if (startNode.equals(mappedNode)) {
                    // Handle start node unique
                    if (endNode.equals(mappedNode)) {
                        // From now unique node to itself
                        newGraph.addEdge(nodes, nodes);
                    } else {
                        // To another unique node
                        List<T> end = opNodes.getAllByKey1(endNode);
                        newGraph.addEdge(nodes, end);
                    }
                } else {
                    // Handle end node unique. start node unique would have been handled already
                    if (endNode.equals(mappedNode)) {
                        // To now unique node from another unique node
                        List<T> start = opNodes.getAllByKey1(startNode);
                        newGraph.addEdge(start, nodes);
                    } else {
                        // From another unique node to another unique node
                        List<T> start = opNodes.getAllByKey1(startNode);
                        List<T> end = opNodes.getAllByKey1(endNode);
                        newGraph.addEdge(start, end);
                    }
                }
            }
        }

        return newGraph;
    }

    /**
     * Merge node "cutNode" into node "addNode"
     * 
     * @param <T> Node type
     * @param graph Graph to modify
     * @param cutNode Node which is removed
     * @param addNode Node which receives the edges of cutNode
     * @param createSelfRef true to also create edges from addNode to itself
     */
    public static <T> void mergeNode(Graph<T> graph, T cutNode, T addNode, boolean createSelfRef) {
        // Without createSelfRef, edges between cutNode and addNode are skipped. Example: with A->C
        // and C->B, merging C into B adds A->B and skips C->B; C is then removed.
        List<T> nodes = graph.getChildNodes(cutNode, false);
        for (T node : nodes) {
            if (!createSelfRef && node.equals(addNode)) {
                continue;
            }
            // A self edge on cutNode becomes a self edge on addNode.
            if (node.equals(cutNode)) {
                node = addNode;
            }
            graph.addEdge(addNode, node);
        }
        nodes = graph.getParentNodes(cutNode, false);
        for (T node : nodes) {
            if (!createSelfRef && node.equals(addNode)) {
                continue;
            }
            if (node.equals(cutNode)) {
                node = addNode;
            }
            graph.addEdge(node, addNode);
        }

        // Removal comes last, since the child and parent lists above are read from cutNode.
        graph.removeNode(cutNode);
    }

    /**
     * Reduce graph by combining cycles into one node.
     * Each node of the reduced graph is a List of one or more nodes of the
     * original graph. Multiple nodes will be always part of one cycle.
     * <p>
     * Input graph is not modified.
     * 
     * @param graph Graph to reduce
     * @return Graph with reduced nodes
     */
    public static <T> Graph<List<T>> reduceCycles(Graph<T> graph) {
        List<List<T>> reducedNodes = GapList.create();
        Graph<List<T>> reducedGraph = new Graph<>();

        // Keep mapping from original nodes to reduced nodes
        Map<T, Integer> cycleMap = new HashMap<>();
        // Each cycle is numbered by its index i, and cycleMap uses that number to find the shared
        // reduced node.
        int num = graph.getNumCycles();
        for (int i = 0; i < num; i++) {
            Graph<T> cycle = graph.getCycle(i);

            // Add reduced node (=cycle)
            List<T> cycleNodes = cycle.getNodes();
            for (T cycleNode : cycleNodes) {
                cycleMap.put(cycleNode, i);
            }
            reducedNodes.add(cycleNodes);
            reducedGraph.addNode(cycleNodes);
        }

        // Iterate over each node
        for (T node : graph.getNodes()) {
            Integer index = cycleMap.get(node);

            List<T> reducedNode;
            if (index != null) {
                reducedNode = reducedNodes.get(index);
            } else {
                // Cycle does not exist for this node, create dummy reduced node with only this node
                List<T> reducedNodeSafe = GapList.create(node);
                reducedNode = reducedNodeSafe;
                reducedGraph.addNode(reducedNode);
            }

            // Iterate over each child node
            List<T> childNodes = graph.getChildNodes(node, false);
            for (T childNode : childNodes) {
                // An edge is dropped only when both ends are in the same cycle. An edge between
                // two nodes outside any cycle is always added.
                Integer childIndex = cycleMap.get(childNode);
                List<T> reducedChildNode;
                if (childIndex == null) {
                    // Cycle does not exist for this node, create dummy reduced node with only this node
                    List<T> reducedChildNodeSafe = GapList.create(childNode);
                    reducedChildNode = reducedChildNodeSafe;
                } else {
                    reducedChildNode = reducedNodes.get(childIndex);
                }

                // Do not add self references
                if (!ObjectTools.equals(childIndex, index) || (childIndex == null)) {
                    // Connect reduced parent node with reduced child node
                    reducedGraph.addEdge(reducedNode, reducedChildNode);
                }
            }
        }

        return reducedGraph;
    }

    /**
     * Duplicate mode for tree. Defines how to handle duplicates nodes
     * referenced multiple times.
     */
    public enum DuplicateMode {
        /** Fail with an exception if a duplicate node is detected. */
        FAIL,
        /**
         * If duplicate node is detected, the node and its child nodes are not added
         * to the tree. Result in "small" trees.
         */
        NONE,
        /** If duplicate node is detected, the node is added but its child nodes are not added to the tree */
        NODE,
        /** If duplicate node is detected, it is added with all its child nodes. Fails if graph has cycles. */
        TREE,
        /** 
         * Same as {@link #TREE} but if a cycle is detected, only the node is added
         * without its child nodes.
         * */
        TREE_OR_NODE
    }

    /**
     * Creates a descendant tree for a specified graph from a specified root node.
     * The tree has a max depth equal to node count if graph has no cycles.
     * <p>
     * Input graph is not modified.
     * 
     * @param <T> Node type
     * @param graph Graph from which tree should be created
     * @param node Root node for tree
     * @param dupMode Defines the fate of duplicate nodes (see {@link DuplicateMode})
     * @return Generated tree
     */
    public static <T> Tree<T> createDescendantTree(Graph<T> graph, T node, DuplicateMode dupMode) {
        return doCreateTree(graph, node, dupMode, true);
    }

    /**
     * Creates an ancestor tree for a specified graph from a specified root node.
     * The tree has a max depth equal to node count if graph has no cycles.
     * <p>
     * Input graph is not modified.
     * 
     * @param <T> Node type
     * @param graph Graph from which tree should be created
     * @param node Root node for tree
     * @param dupMode Defines the fate of duplicate nodes (see {@link DuplicateMode})
     * @return Generated tree
     */
    public static <T> Tree<T> createAncestorTree(Graph<T> graph, T node, DuplicateMode dupMode) {
        return doCreateTree(graph, node, dupMode, false);        
    }

    static <T> Tree<T> doCreateTree(Graph<T> graph, T node, DuplicateMode dupMode, boolean desc) {
        // check arguments
        CheckTools.checkNonNull(graph, "graph");
        CheckTools.checkNonNull(node, "node");
        CheckTools.checkNonNull(dupMode, "dupMode");

        // visited holds every node reached so far, while stack holds only the current path. A node
        // that is in visited but not on the stack was reached by another path; a node on the stack
        // closes a cycle.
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
    static <T> Tree<T> doCreateTree(Graph<T> graph, T node, Set<T> visited, IList<T> stack, DuplicateMode dupMode,
            boolean desc) {

        // root is added to visited although it might not be a DAG!
        if (!visited.add(node)) {
            // FAIL throws on any repeated node, including one reached by two paths without a
            // cycle.
            if (dupMode == DuplicateMode.FAIL) {
                throw CheckTools.error("Graph has cycles");
            } else if (dupMode == DuplicateMode.NONE) {
                // NONE returns null, which the caller skips, so the node does not appear a second
                // time.
                return null;
            } else if (dupMode == DuplicateMode.NODE) {
                return new Tree<>(node);
            } else if (dupMode == DuplicateMode.TREE) {
                // TREE expands a repeated node again unless it is on the current path.
                if (!stack.addIfAbsent(node)) {
                    throw CheckTools.error("Mode TREE not allowed if graph has cycles");
                }
            } else if (dupMode == DuplicateMode.TREE_OR_NODE) {
                if (!stack.addIfAbsent(node)) {
                    // TREE_OR_NODE stops at a node on the current path, so each cycle ends in a
                    // leaf.
                    return new Tree<>(node);
                }
            } else {
                throw new AssertionError();
            }
        } else {
            stack.add(node);
        }

        Tree<T> tree = new Tree<>(node);
        List<T> nodes;
        if (desc) {
            nodes = graph.getChildNodes(node, false);
        } else {
            nodes = graph.getParentNodes(node, false);
        }
        for (T n : nodes) {
            Tree<T> t = doCreateTree(graph, n, visited, stack, dupMode, desc);
            if (t != null) {
                tree.addNode(t);
            }
        }
        // Pops the node pushed above. The early returns push nothing, so they must not pop.
        stack.removeLast();
        return tree;
    }
}
