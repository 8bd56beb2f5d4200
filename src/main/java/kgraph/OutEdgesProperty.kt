/*
 * Computing one node's outgoing edges fills the cached value for every node in a single pass, then
 * reads back the requested node.
 */
package kgraph

class OutEdgesProperty<N, E : Edge<N, E>, G : Graph<N, E, G, *>> : CalculatedNodeProperty<List<E>, N, G>,
    Property<List<E>>("OutEdges") {

    override fun calc(graph: G, node: N): List<E> {
        val edgesFrom = graph.edges.groupBy { it.from }
        // A node with no outgoing edges gets an empty list, so the later !! finds a value for any
        // node in graph.nodes.
        graph.nodes.forEach { n ->
            graph.setNodeValue(n, this, edgesFrom[n]?.sortedWith(compareBy { it.sorterIn() }) ?: listOf<E>())
        }
        return graph.getNodeValue<List<E>>(node, this)!!
     }
}
