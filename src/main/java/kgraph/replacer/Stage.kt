package kgraph.replacer

import kgraph.ErrorCollector
import kgraph.Graph

/**
 * A single stage that transforms a graph, reporting problems to an [ErrorCollector].
 */
sealed interface Stage<G : Graph<*, *, G, *>> {

    /**
     * Whether the problems reported by [run] are to be treated as warnings only.
     */
    val warningOnly: Boolean

    /**
     * Returns the transformed graph and reports any problems through errors.
     */
    fun run(graph: G, errors: ErrorCollector): G
}
