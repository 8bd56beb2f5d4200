/*
 * Holds a graph fragment: a list of nodes, the inner edges among them and the links entering and
 * leaving it. Construction rejects any inner edge or link whose node is not one of the fragment's
 * own nodes. Neighbour queries filter the inner edges.
 */
package kgraph.replacer

import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.IdentitySet
import kgraph.IndexedEdge

class InsertedGraph<N, E: IndexedEdge<N, E>>(
    val nodes: List<N>,
    private val innerEdges: Collection<E>,
    override val linksBefore: List<EdgeEndpoint<N>>,
    override val linksAfter: List<EdgeStartpoint<N>>
) : GraphFragment<N, E>() {
    init {
        // every node referenced by an inner edge or a link must belong to this fragment
        val nodesByEdges = innerEdges.flatMap { listOf(it.from, it.to) } +
            linksBefore.map { it.node } +
            linksAfter.map { it.node }
        // Membership is by identity, so an equal but distinct node object fails this check.
        require(nodesByEdges.all { it in IdentitySet(nodes) }) {
            "edges point outside of the graph"
        }
    }

    override fun edges() = innerEdges

    override fun nodes(): List<N> = nodes

    /**
     * Each call scans every inner edge and compares nodes with equals.
     */
    override fun internalEdgesBefore(node: N) = innerEdges.filter { it.to == node }

    override fun internalEdgesAfter(node: N) = innerEdges.filter { it.from == node }
}
