package kgraph.replacer

import kgraph.BaseGraphBuilder
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.Graph
import kgraph.IndexedEdge

/**
 * This API only supports singleton subgraphs
 */
fun <N, E : IndexedEdge<N, E>, G : Graph<N, E, G, B>, B : BaseGraphBuilder<N, E, G, B>>
G.singletonGraphInsert(node: N, newNode: N) : Insert<N, E, G> {
    // The new node gets one endpoint per in-edge, ordered by toIndex, and its startpoints ordered
    // by fromIndex, with repeats dropped because several out-edges can share a fromIndex.
    val newGraph = InsertedGraph(
        listOf(newNode),
        setOf(),
        inEdges(node).sortedBy { it.toIndex }.map { EdgeEndpoint(newNode, it.toIndex) },
        outEdges(node).sortedBy { it.fromIndex }.map { EdgeStartpoint(newNode, it.fromIndex) }.distinct(),
    )
    return Insert(
        SubGraph.singleton(node, this),
        newGraph
    )
}
