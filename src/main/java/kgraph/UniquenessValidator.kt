/*
 * Reports nodes that share the same key from comparableItem, with one message line for each
 * duplicated key.
 */
package kgraph

class UniquenessValidator<N, G : Graph<N, *, G, *>, Compare>(
    override val validatorName: String,
    val comparableItem: (N) -> Compare) :
    Validator<G>() {
    override fun test(graph: G): ErrorCollector? {
        // For example, nodes with keys a, b, a leave only group a, which holds two nodes.
        val nonUnique = graph.nodes.groupBy(comparableItem).filter { it.value.size > 1 }
        if (nonUnique.isEmpty()) return null
        // Each duplicated key lists all the nodes that share it, and the lines are joined with
        // newlines.
        val details =
            nonUnique.map { (k, n) -> "$k is not unique. Appears in ${n.joinToString { it.toString() }}" }
                .joinToString("\n")
        return ErrorCollector(GraphValidationError, details)
    }
}
