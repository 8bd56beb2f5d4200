/*
 * Describes a piece of graph as its nodes, its edges and the dangling links before and after it,
 * with subclasses supplying these and the internal edges around a node. Both replaceAll variants
 * rebuild the same shape as an InsertedGraph, substituting the node in every node entry, edge
 * endpoint and link. Equality treats nodes by identity but edges and links by equals, comparing
 * everything position by position in iteration order.
 */
package kgraph.replacer

import java.util.IdentityHashMap
import java.util.Objects
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.IndexedEdge
import kgraph.getOrSame

sealed class GraphFragment<N, E: IndexedEdge<N, E>> {
    abstract fun nodes(): List<N>
    abstract fun edges(): Collection<E>
    /**
     * Scans all of edges() and matches with ==, so each call costs time in proportion to the
     * number of edges.
     */
    fun inEdges(node: N): List<E> {
        return edges().filter { it.to == node }
    }

    fun outEdges(node: N): List<E> {
        return edges().filter { it.from == node }
    }

    abstract fun internalEdgesBefore(node: N): Collection<E>
    abstract fun internalEdgesAfter(node: N): Collection<E>
    abstract val linksBefore: List<EdgeEndpoint<N>>
    abstract val linksAfter: List<EdgeStartpoint<N>>


    override fun toString(): String {
        return nodes().joinToString(" ")
    }
    fun replaceAll(map: Map<N, N>): InsertedGraph<N, E> {
        val nodes = nodes().map{map.getOrSame(it)}
        val edges = edges().map{it.copy(f = map.getOrSame(it.from), t = map.getOrSame(it.to))}
        val linksBefore = linksBefore.map{EdgeEndpoint(map.getOrSame(it.node), it.index)}
        val linksAfter = linksAfter.map{EdgeStartpoint(map.getOrSame(it.node), it.index)}

        return InsertedGraph(nodes, edges, linksBefore, linksAfter)
    }

    fun replaceAll(change: (N) -> N): InsertedGraph<N, E> {
        // maps each original node instance to its replacement
        val idMap = IdentityHashMap<N, N>()
        // change runs once per node, in nodes() order; the identity map keeps equal but distinct
        // nodes apart.
        val nodes = nodes().map{change(it).also{r -> idMap[it] = r}}
        // getValue throws NoSuchElementException if an edge or link refers to a node that is not
        // in nodes().
        val edges = edges().map{it.copy(f = idMap.getValue(it.from), t = idMap.getValue(it.to))}
        val linksBefore = linksBefore.map{EdgeEndpoint(idMap.getValue(it.node), it.index)}
        val linksAfter = linksAfter.map{EdgeStartpoint(idMap.getValue(it.node), it.index)}

        return InsertedGraph(nodes, edges, linksBefore, linksAfter)
    }



    override fun hashCode(): Int {
        // Hashes nodes by identity to line up with the identity check in equals.
        return Objects.hash(edges(), nodes().map { System.identityHashCode(it) }, linksBefore, linksAfter)
    }

    override fun equals(other: Any?): Boolean {
        // Any GraphFragment subclass can match, not just the same concrete class.
        if(other !is GraphFragment<*, *>){
            return false
        }

        // Sizes are checked first because zip stops at the shorter side and would otherwise miss
        // extra elements.
        if(nodes().size != other.nodes().size || edges().size != other.edges().size ||
            linksBefore.size != other.linksBefore.size || linksAfter.size != other.linksAfter.size){
            return false
        }

        // nodes are compared by identity
        if(nodes().zip(other.nodes()).any { it.first !== it.second }){
            return false
        }

        if(edges().zip(other.edges()).any{it.first != it.second}){
            return false
        }

        if(linksBefore.zip(other.linksBefore).any { it.first != it.second }) {
            return false
        }

        if (linksAfter.zip(other.linksAfter).any { it.first != it.second }) {
            return false
        }

        return true
    }
}
