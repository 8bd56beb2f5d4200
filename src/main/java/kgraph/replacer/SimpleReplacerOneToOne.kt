package kgraph.replacer

import java.util.IdentityHashMap

import kgraph.GraphBuilder
import kgraph.IndexedEdge
import kgraph.IndexedGraph

abstract class SimpleReplacerOneToOne<N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, G, B>, B : GraphBuilder<N, E, G, B>>(origGraph: G) :
    ReplacerByMap<N, E, G, B>(origGraph) {

    abstract fun matchNode(node: N): N

    /**
     * Keyed by identity, so distinct nodes that compare equal still get separate entries.
     */
    val myMap = IdentityHashMap<N, N>()

    /**
     * Each read reruns matchNode for every node and overwrites entries in this one shared map.
     */
    override val newNodesMap: IdentityHashMap<N, N> get() {
        origGraph.nodes.forEach {
            myMap[it] = matchNode(it)
        }
        return myMap
    }
}
