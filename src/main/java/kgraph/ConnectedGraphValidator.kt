/*
 * Flags a graph whose nodes split into more than one connected group, returning an error
 * collector, or null when the check passes.
 */
package kgraph

class ConnectedGraphValidator<N : Any, G : Graph<N, *, G, *>> : Validator<G>() {
    override fun test(graph: G): ErrorCollector? {
        val connectivitySets = graph.connectivitySets()

        // Edge direction is ignored when grouping, and an empty graph gives zero groups, so it
        // passes.
        if (connectivitySets.size > 1) {
            return ErrorCollector(
                GraphValidationError,
                "BaseGraph has disconnected nodes. The graph should be connected."
            )
        }
        return null
    }
}
