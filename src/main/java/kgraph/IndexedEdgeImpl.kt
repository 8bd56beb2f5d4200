/*
 * Base edge that stores a startpoint and an endpoint and derives its nodes and indices from them,
 * so equality, hashing, printing and ordering all rest on those two objects.
 */
package kgraph

import java.util.Objects

abstract class IndexedEdgeImpl<N, E : Edge<N, E>>(override val startpoint: EdgeStartpoint<N>, override val endpoint: EdgeEndpoint<N>) : IndexedEdge<N, E> {

    override val from: N
        get() = startpoint.node

    override val fromIndex: Int
        get() = startpoint.index

    override val to: N
        get() = endpoint.node

    override val toIndex: Int
        get() = endpoint.index

    override fun compareTo(other: Edge<N, E>): Int {
        if (other !is IndexedEdge<*, *>) throw IllegalArgumentException()
        // Orders by from index, then to index, then the string forms of the from and to nodes; for
        // example, indices (0,2) sort before (1,0). Any edge that is not an IndexedEdge throws
        // IllegalArgumentException.
        return compareValuesBy(this, other, IndexedEdge<*, *>::fromIndex, IndexedEdge<*, *>::toIndex, { it.from.toString() }, { it.to.toString() })
    }

    override fun equals(other: Any?): Boolean =
        this === other || (other is IndexedEdgeImpl<*, *> && other.startpoint == startpoint && other.endpoint == endpoint)

    override fun hashCode(): Int =
        Objects.hash(startpoint, endpoint)


    override fun toString(): String =
        "${startpoint}->$endpoint"

}
