package kgraph

/**
 * A graph property whose value is derived from the graph itself.
 */
interface CalculatedProperty<T, G: Graph<*, *, G, *>>: GraphProperty<T> {
    /** Calculate the property of the given [graph], for instance based on some of its properties */
    fun calc(graph: G): T
}
