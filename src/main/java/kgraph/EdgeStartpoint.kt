package kgraph

/**
 * A connection point for a link on the start of an edge. The index is the output index of the node.
 */
class EdgeStartpoint<N>(node: N, outIndex: Int) : EdgeLink<N>(node, outIndex) {
    /**
     * Create a connection point with a mapped node value
     */
    fun mapBy(oldToNew: Map<N, N>): EdgeStartpoint<N> {
        // Only the node is mapped. The index is kept.
        return EdgeStartpoint(oldToNew.getOrSame(node), index)
    }

    companion object {
        /**
         * A missing or non-Int index entry makes its cast throw. The node cast is unchecked
         * because N is erased.
         */
        fun <N> fromMap(data: Map<String, Any>, nodeAttr: String, indexAttr: String) =
            EdgeStartpoint<N>(data[nodeAttr] as N, data[indexAttr] as Int)
    }
}
