package kgraph

/**
 * Collects nodes and edges, and makes a graph of them with [build].
 */
abstract class GraphBuilder<N, E : Edge<N, E>, G : Graph<N, E, G, B>, B : GraphBuilder<N, E, G, B>>(
    protected val nodes: MutableList<N>,
    protected val edges: MutableList<E>,
    protected val spec: GraphSpecifics<G>,
) : BaseGraphBuilder<N, E, G, B> {

    abstract fun toBuilder(): B
    abstract fun emptyBuilder(): B

    /**
     * Makes the graph instance. The nodes and edges are copies, so later edits of this builder do
     * not change it.
     */
    abstract fun createGraph(nodes: List<N>, edges: List<E>, specifics: GraphSpecifics<G>): G

    /**
     * Runs the validators of [specifics] on the new graph, and records their problems in it. With
     * breakOnVerificationErrors, the first failing validator ends the validation. With
     * throwExceptionOnError, any problem is thrown as one [KGraphException].
     */
    override fun build(specifics: GraphSpecifics<G>): G {
        val graph = createGraph(nodes.toList(), edges.toList(), specifics)
        for (validator in specifics.validators) {
            val problems = validator.test(graph) ?: continue
            graph.addProblems(problems)
            if (specifics.breakOnVerificationErrors && problems.hasErrors()) break
        }
        if (specifics.throwExceptionOnError && graph.problems.hasErrors())
            throw graph.problems.asOneError(GraphValidationError)
        return graph
    }

    @Suppress("UNCHECKED_CAST")
    override fun addNodes(toAdd: Collection<N>): B {
        nodes.addAll(toAdd)
        return this as B
    }

    @Suppress("UNCHECKED_CAST")
    override fun addEdges(toAdd: Collection<E>): B {
        edges.addAll(toAdd)
        return this as B
    }

    @Suppress("UNCHECKED_CAST")
    override fun removeAllNodes(): B {
        nodes.clear()
        edges.clear()
        return this as B
    }

    /**
     * Removes the edges that match [predicate], and returns them in their former order.
     */
    fun removeEdges(predicate: (E) -> Boolean): List<E> {
        val removed = edges.filter(predicate)
        edges.removeAll(predicate)
        return removed
    }

    /**
     * Points the ends of every edge at their nodes mapped through [map]. Nodes are left as they are.
     */
    @Suppress("UNCHECKED_CAST")
    fun replaceEdges(map: Map<N, N>): B {
        edges.replaceAll { it.mapBy(map) }
        return this as B
    }
}
