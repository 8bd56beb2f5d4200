package kgraph

/**
 * A directional link between two nodes
 * @param N the class of the nodes over which the edge links
 * @param E the actual subclass of [Edge]
 */
interface Edge<N, E : Edge<N, E>> : Comparable<Edge<N,E>> {
    /**
     * the starting point of the link
     */
    val from: N

    /**
     * The end point of the link
     */
    val to: N

    /**
     * Create a new edge copied from the original, but with different starting and end points
     */
    fun copy(f: N = from, t: N = to): E

    /**
     * Create a new edge whose ends are mapped through [oldToNew]; unmapped ends are kept
     */
    fun mapBy(oldToNew: Map<N, N>): E = copy(oldToNew.getOrSame(from), oldToNew.getOrSame(to))

    /**
     * A comparable that determines the order of the incoming edges of a node.
     */
    fun sorterIn() = from.toString() as Comparable<Any>

    /**
     * A comparable that determines the order of the outgoing edges of a node.
     */
    fun sorterOut() = to.toString() as Comparable<Any>
}
