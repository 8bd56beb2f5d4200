/*
 * Rebuilds a graph by adding each node and then each edge of the original to an empty builder.
 * Every node, including each edge endpoint, is passed through getOrSame on the subclass's identity
 * map.
 */
package kgraph.replacer

import java.util.IdentityHashMap
import kgraph.GraphBuilder
import kgraph.IndexedEdge
import kgraph.IndexedGraph
import kgraph.getOrSame

abstract class ReplacerByMap<
    N,
    E : IndexedEdge<N, E>,
    G : IndexedGraph<N, E, G, B>,
    B : GraphBuilder<N, E, G, B>
    >(val origGraph: G) : Replacer<N, E, G> {
    abstract val newNodesMap: IdentityHashMap<N, N>

    final override fun replace(): G {
        // Reading the map once keeps nodes and edges on the same map even if a getter computes it.
        val map = newNodesMap

        val result = origGraph.emptyBuilder()

        for (it in origGraph.nodes) {
            result.addNode(map.getOrSame(it))
        }

        for (it in origGraph.edges) {
            val from = map.getOrSame(it.from)
            val to = map.getOrSame(it.to)
            result.addEdge(it.copy(from, to))
        }

        // The result reuses the original graph's spec.
        return result.build(origGraph.spec)
    }
}
