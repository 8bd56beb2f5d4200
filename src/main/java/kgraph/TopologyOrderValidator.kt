/*
 * Fails when the graph's isTopologicallyOrdered flag is false; a null result means the graph
 * passed.
 */
package kgraph

class TopologyOrderValidator<N, G : Graph<N, *, G, *>> : Validator<G>() {
    override fun test(graph: G): ErrorCollector? =
        if (graph.isTopologicallyOrdered)
            null
        else
            ErrorCollector(GraphValidationError, "BaseGraph has disconnected nodes. The graph should be connected.")
}
