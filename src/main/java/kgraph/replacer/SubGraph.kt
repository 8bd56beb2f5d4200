package kgraph.replacer

import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.Graph
import kgraph.IdentitySet
import kgraph.IndexedEdge

/**
 * The fragment of [superGraph] made of the chosen [nodes]. Nodes are matched by identity.
 */
class SubGraph<N, E : IndexedEdge<N, E>, G : Graph<N, E, G, *>>(
    val nodes: List<N>,
    val superGraph: G,
) : GraphFragment<N, E>() {

    private val nodeSet = IdentitySet(nodes)

    /**
     * The edges of the super graph with both ends in this fragment, in the super graph's order.
     */
    private val innerEdges: List<E> = superGraph.edges.filter { it.from in nodeSet && it.to in nodeSet }

    /**
     * The ends of edges that come from outside, by node order, then by input index.
     */
    override val linksBefore: List<EdgeEndpoint<N>> = nodes.flatMap { node ->
        superGraph.inEdges(node).filter { it.from !in nodeSet }.map { it.endpoint }.sortedBy { it.index }
    }

    /**
     * The starts of edges that go outside, by node order, then by output index. An output that
     * feeds several outside edges is listed once.
     */
    override val linksAfter: List<EdgeStartpoint<N>> = nodes.flatMap { node ->
        superGraph.outEdges(node).filter { it.to !in nodeSet }.map { it.startpoint }.sortedBy { it.index }
    }.distinct()

    override fun nodes(): List<N> = nodes

    override fun edges(): Collection<E> = innerEdges

    override fun internalEdgesBefore(node: N): Collection<E> = innerEdges.filter { it.to === node }

    override fun internalEdgesAfter(node: N): Collection<E> = innerEdges.filter { it.from === node }

    companion object {
        fun <N, E : IndexedEdge<N, E>, G : Graph<N, E, G, *>> subGraph(graph: G, vararg nodes: N): SubGraph<N, E, G> =
            SubGraph(nodes.toList(), graph)

        fun <N, E : IndexedEdge<N, E>, G : Graph<N, E, G, *>> singleton(node: N, graph: G): SubGraph<N, E, G> =
            SubGraph(listOf(node), graph)
    }
}
