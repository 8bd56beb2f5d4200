package kgraph

/**
 *  A graph that can handle parallel edges between a pair of nodes, using an integer edge index attribute, unique for each pair of edges
 */
interface BaseIndexedGraph<N : Any, E : IndexedEdge<N, E>, G : BaseIndexedGraph<N, E, G>> : BaseGraph<N, E, G> {
    fun provideEdge(from: EdgeStartpoint<N>, to: EdgeEndpoint<N>): E
    /**
     * Delegates to the BaseGraph default, which counts nodes.
     */
    override fun numNodes(): Int {
        return super<BaseGraph>.numNodes()
    }
}
