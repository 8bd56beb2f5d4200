package kgraph

/**
 * A node property whose value is derived from the graph.
 */
interface CalculatedNodeProperty<T, N, G: Graph<N, *, G, *>>: NodeProperty<T> {
    /** Calculate the property of [node], for instance based on some neighboring nodes */
    fun calc(graph: G, node: N): T
}
