package kgraph

/**
 * A connection point for a link on the end of an edge. The index differentiates links that share nodes an both ends.
 */
class EdgeEndpoint<N>(node: N, index: Int) : EdgeLink<N>(node, index) {
    /**
     * Create a connection point with a mapped node value
     */
    fun mapBy(oldToNew: Map<N, N>): EdgeEndpoint<N> {
        // Only the node is mapped. The index is kept.
        return EdgeEndpoint(oldToNew.getOrSame(node), index)
    }

    companion object {
        /**
         * A missing or non-Int index entry makes its cast throw. The node cast is unchecked
         * because N is erased.
         */
        fun <N> fromMap(data: Map<String, Any>, nodeAttr: String, indexAttr: String) =
            EdgeEndpoint<N>(data[nodeAttr] as N, data[indexAttr] as Int)
    }
}
