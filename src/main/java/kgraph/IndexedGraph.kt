package kgraph

import java.util.IdentityHashMap

/** A directed graph with labeled nodes and labeled edges, where edges which connect parents with children
 * are indexed.
 */
abstract class IndexedGraph<N, E: IndexedEdge<N, E>, G : IndexedGraph<N, E, G, B>, B : BaseGraphBuilder<N, E, G, B>>(
    nodes: List<N>, edges: List<E>, spec: GraphSpecifics<G>,
    attributes: GraphAttributes = mutableMapOf(),
    nodeAttributes: NodeAttributes<N> = IdentityHashMap()
) : Graph<N, E, G, B>(nodes, edges, spec, attributes, nodeAttributes) {

    /**
     * Subclasses build their own edge type from two indexed ends, so generic code can create
     * edges.
     */
    abstract fun provideEdge(from: EdgeStartpoint<N>, to: EdgeEndpoint<N>): E


}
