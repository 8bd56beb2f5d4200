/*
 * Builds an Insert that swaps a set of nodes in a graph for a new fragment. Callers chain new
 * nodes in order: the first becomes the entry link, each later one gets an edge from the node
 * before it, and connectLast marks the exit link. Once replaceNode has been called, build ignores
 * the chained nodes and instead mirrors the removed subgraph with the swaps applied.
 */
package kgraph.replacer

import java.util.IdentityHashMap

import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.IdentitySet
import kgraph.IndexedEdge
import kgraph.IndexedGraph
import kgraph.getOrSame

class ImplantBuilder<N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, G, *>>(
    val graph: G,
    private val nodesToRemove: List<N>,
) {
    constructor(
        graph: G,
        vararg nodesToRemove: N
    ) : this(graph, nodesToRemove.toList())

    /**
     * Keyed by identity, so equal but distinct node objects are replaced separately.
     */
    private val replacedNodes = IdentityHashMap<N, N>()
    /**
     * Stops the same node object from being appended to newNodes twice; newNodes keeps insertion
     * order, which last() relies on.
     */
    private val enteredNodes = IdentitySet<N>()
    private val newEdges = mutableListOf<E>()
    private val newNodes = mutableListOf<N>()
    private val linksBefore = mutableListOf<EdgeEndpoint<N>>()
    private val linksAfter = mutableListOf<EdgeStartpoint<N>>()

    private fun addNode(n: N) {
        if (n !in enteredNodes) {
            enteredNodes += n
            newNodes += n
        }
    }

    /**
     * Records node as an entry point at the given index, or records nothing and returns null when
     * node is null.
     */
    private fun connectsBefore(node: N?, index: Int = 0): Boolean? {
        return if (node != null) {
            addNode(node)
            linksBefore.add(EdgeEndpoint(node, index))
        } else {
            null
        }
    }

    /**
     * Throws a NullPointerException if no node has been chained yet.
     */
    fun connectLast(index: Int = 0) {
        linksAfter += EdgeStartpoint(last()!!, index)
    }

    /**
     * For A.chain(), B.chain(), C.chain(): A becomes the entry link (A, 0), then edges A→B and B→C
     * come from graph.provideEdge using lastIndex and myIndex as port indices.
     */
    fun N.chain(lastIndex: Int = 0, myIndex: Int = 0) {
        // Read before addNode, so it still holds the previous node.
        val last = last()
        addNode(this)

        if (last == null) {
            connectsBefore(this, myIndex)
        } else {
            // only add the edge if it does not exist yet
            if (newEdges.none { it.from === this@ImplantBuilder.last() && it.to === this }) {
                newEdges += graph.provideEdge(EdgeStartpoint(last, lastIndex), EdgeEndpoint(this, myIndex))
            }
        }
    }

    fun build(): Insert<N, E, G> {
        return if (replacedNodes.isEmpty()) {
            Insert(
                SubGraph(nodesToRemove, graph),
                InsertedGraph(
                    newNodes.toList(),
                    newEdges,
                    linksBefore,
                    linksAfter
                ),
            )
        } else {
            buildFromReplacements()
        }
    }

    // keeps the removed subgraph's structure, swapping replaced nodes for their replacements
    private fun buildFromReplacements(): Insert<N, E, G> {
        // The removed subgraph serves as the template; nodes without a replacement stay the same
        // objects.
        val toRemove = SubGraph<N, E, G>(nodesToRemove, graph)

        val toAdd = InsertedGraph(
            toRemove.nodes.map { replacedNodes.getOrSame(it) },
            toRemove.edges().map { it.mapBy(replacedNodes) },
            toRemove.linksBefore.map { it.mapBy(replacedNodes) },
            toRemove.linksAfter.map { it.mapBy(replacedNodes) },
        )

        return Insert(
            toRemove,
            toAdd
        )
    }

    fun last(): N? {
        return newNodes.lastOrNull()
    }

    fun replaceNode(old: N, new: N) {
        replacedNodes[old] = new
    }

    companion object {
        fun <N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, G, *>> buildImplant(
            graph: G,
            nodesToRemove: List<N>,
            block: ImplantBuilder<N, E, G>.() -> Unit
        ): Insert<N, E, G> {
            val builder = ImplantBuilder(graph, nodesToRemove)
            builder.block()
            return builder.build()
        }

        fun <N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, G, *>> buildImplant(
            graph: G,
            nodesToRemove: Array<N>,
            block: ImplantBuilder<N, E, G>.() -> Unit
        ): Insert<N, E, G> {
            return buildImplant(graph, nodesToRemove.toList(), block)
        }

        /**
         * Entry at the first node and exit at the last, both at index 0; nodesToAdd must not be
         * empty, since connectLast needs a last node.
         */
        fun <N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, G, *>> chainedImplant(
            graph: G,
            nodesToRemove: List<N>,
            nodesToAdd: List<N>
        ): Insert<N, E, G> {
            return buildImplant(graph, nodesToRemove) {

                nodesToAdd.forEach {
                    it.chain()
                }

                connectLast()
            }
        }
    }
}
