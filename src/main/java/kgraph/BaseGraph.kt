package kgraph

interface BaseGraph<N, E : Edge<N, E>, G : BaseGraph<N, E, G>> {
    /** the (unordered) collection of nodes */
    val nodes: Collection<N>

    /** the (unordered) collection of edges */
    val edges: Collection<E>

    /** get the nodes incident with *incoming* edges of [node] */
    fun inNodes(node: N): Set<N>

    /** get the nodes incident with *outgoing* edges of [node] */
    fun outNodes(node: N): Set<N>

    /**
     * The default counts the nodes collection.
     */
    fun numNodes(): Int = nodes.size
}
