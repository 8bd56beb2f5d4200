package kgraph

interface BaseGraphBuilder<N, E : Edge<N, E>, G : Graph<N, E, G, B>, B : BaseGraphBuilder<N, E, G, B>> {

    /**
     * Produce an instance of the graph
     */
    fun build(specifics: GraphSpecifics<G>): G

    @Suppress("UNCHECKED_CAST")
    fun with(func: () -> Unit): B {
        // Returns the builder for chaining. The cast holds only if this builder really is B.
        func();
        return this as B
    }

    @Suppress("UNCHECKED_CAST")
    fun add(func: B.() -> Unit): B {
        (this as B).func();
        return this as B
    }

    fun addNodes(toAdd: Collection<N>): B
    fun addNode(node: N) = addNodes(listOf(node))

    fun addEdges(toAdd: Collection<E>): B
    fun addEdge(edge: E) = addEdges(listOf(edge))

    /**
     * Removes all nodes (and in effect also all edges) from this builder
     */
    fun removeAllNodes(): B

}
