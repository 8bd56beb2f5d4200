package kgraph

// a edgeLink is a link from and to an edge
sealed class EdgeLink<N>(val node: N, val index: Int) {

    override fun hashCode(): Int {
        // Uses the same fields as equals, so equal links hash alike.
        return node.hashCode() * 31 + index.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other == null)
            return false
        if (other is EdgeLink<*>) {
            // This check accepts any EdgeLink subclass, so links of different subclasses with the
            // same node and index are equal.
            return index == other.index && node == other.node
        }
        return false
    }

    override fun toString(): String {
        return "[$node, $index]"
    }
}

/**
 * A connection point for a link on the end of an edge. The index differentiates links that share nodes an both ends.
 */
class EdgeEndpoint<N : Any>(node: N, index: Int) : EdgeLink<N>(node, index) {
    /**
     * Create a connection point with a mapped node value
     */
    fun mapBy(oldToNew: Map<N, N>): EdgeEndpoint<N> {
        // Only the node is mapped. The index is kept.
        return EdgeEndpoint(getOrSame(oldToNew, node), index)
    }

    companion object {
        /**
         * A missing or non-Int index entry makes its cast throw. The node cast is unchecked
         * because N is erased.
         */
        fun <N : Any> fromMap(data: Map<String, Any>, nodeAttr: String, indexAttr: String) =
            EdgeEndpoint<N>(data[nodeAttr] as N, data[indexAttr] as Int)
    }
}
