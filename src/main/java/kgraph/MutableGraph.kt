/*
 * Mutable adjacency view that keeps an edge set plus, per node, identity-keyed sets of incoming
 * and outgoing edges; the constructor fills them, and removing an edge updates all three.
 */
package kgraph

import java.util.IdentityHashMap

import sdsplogger.orFail

class MutableGraph<N, E: Edge<N, E>>(nodes: Collection<N>, edges: Collection<E>) {

    private val es: MutableSet<E> = edges.toMutableSet()

    val inEdges: IdentityHashMap<N, MutableSet<E>> = nodes.associateToIdentityMap { it to mutableSetOf() }
    val outEdges: IdentityHashMap<N, MutableSet<E>> = nodes.associateToIdentityMap { it to mutableSetOf() }

    init {
        // Every edge's from and to node must be among the given nodes, or getValue throws
        // NoSuchElementException.
        edges.forEach { addEdge(it) }
    }

    fun nodes(): Set<N> = inEdges.keys

    private fun addEdge(edge: E) {
        es.add(edge)
        inEdges.getValue(edge.to).add(edge)
        outEdges.getValue(edge.from).add(edge)
    }

    fun removeEdge(edge: E){
        es.remove(edge)
        inEdges.getValue(edge.to).remove(edge).orFail { "couldn't remove edge $edge" }
        outEdges.getValue(edge.from).remove(edge).orFail { "couldn't remove edge $edge" }
    }
}
