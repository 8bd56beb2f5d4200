/*
 * Plain directed edge between two nodes, with ordering, copying and value equality.
 */
package kgraph

import java.util.Objects

class SimpleEdge<N : Any>(
    override val from: N,
    override val to: N,
) : Edge<N, SimpleEdge<N>> {

    /**
     * Compares the string form of from, then of to, so distinct nodes with equal toString compare
     * as 0 while equals still differs.
     */
    override fun compareTo(other: Edge<N, SimpleEdge<N>>): Int = compareValuesBy(this, other, { it.from.toString() }, { it.to.toString() })

    override fun copy(f: N, t: N): SimpleEdge<N> = SimpleEdge(f, t)

    /**
     * The javaClass check keeps a subclass instance from equalling a plain SimpleEdge.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is SimpleEdge<*> && javaClass == other.javaClass && from == other.from && to == other.to

    override fun hashCode(): Int = Objects.hash(from, to)
}
