/*
 * Pairs a graph builder with a flag saying whether another pass may change the graph.
 */
package kgraph.replacer

import kgraph.BaseGraphBuilder
import kgraph.IndexedEdge
import kgraph.IndexedGraph

class ReplacerResult<N, E: IndexedEdge<N, E>, G: IndexedGraph<N, E, G, B>, B: BaseGraphBuilder<N, E, G, B>>(
    val builder: B,
    val needMorePasses: Boolean // graph can be changed again
)
