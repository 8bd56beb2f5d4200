/*
 * Describes edges whose start and end carry integer indices, with copying and node remapping
 * rebuilt through the implementer's new factory and sorting keyed on those indices.
 */
package kgraph

interface IndexedEdge<N, E : Edge<N, E>>: Edge<N, E> {

    val fromIndex: Int
    val toIndex: Int

    val startpoint: EdgeStartpoint<N>
    val endpoint: EdgeEndpoint<N>

    override fun copy(f: N, t: N): E =
        new(EdgeStartpoint(f, startpoint.index), EdgeEndpoint(t, endpoint.index))

    override fun mapBy(oldToNew: Map<N, N>): E =
        copy(oldToNew.getOrSame(from), oldToNew.getOrSame(to))


    override fun sorterIn(): Comparable<Any?> =
        fromIndex as Comparable<Any?>

    override fun sorterOut(): Comparable<Any?> =
        toIndex as Comparable<Any?>

    fun new(from: EdgeStartpoint<N>, to: EdgeEndpoint<N>): E

    /**
     * Keeps the start's current index but takes the end, index included, from the given endpoint.
     */
    fun copy(from: N, to: EdgeEndpoint<N>): E =
        new(EdgeStartpoint(from, startpoint.index), to) // TODO keep ports?

}
