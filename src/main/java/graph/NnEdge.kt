/*
 * Edge from an output port of one layer to an input port of another, ordered by layer names and
 * port indices, with tensor shape and dtype read from the producing layer.
 */
package graph

import kgraph.Edge
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.IndexedEdgeImpl
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer

class NnEdge(
    inLink: EdgeStartpoint<UniLayer>,
    outLink: EdgeEndpoint<UniLayer>,
) : IndexedEdgeImpl<UniLayer, NnEdge>(inLink, outLink) {

    override fun new(from: EdgeStartpoint<UniLayer>, to: EdgeEndpoint<UniLayer>): NnEdge = NnEdge(from, to)

    constructor(from: UniLayer, fromIndex: Int, to: UniLayer, toIndex: Int) : this(
        EdgeStartpoint(from, fromIndex), EdgeEndpoint(to, toIndex)
    )

    /**
     * Sorts by source name, source index, target name, then target index; comparing with a
     * non-NnEdge throws IllegalStateException.
     */
    override fun compareTo(other: Edge<UniLayer, NnEdge>): Int {
        if (other !is NnEdge) {
            throw IllegalStateException()
        }
        return compareValuesBy(this, other, { it.from.name }, { it.fromIndex }, { it.to.name }, { it.toIndex })
    }

    /**
     * Recomputed on every read from the source layer's output lists at fromIndex.
     */
    val shape: Shape get() =  from.outShapes[fromIndex]
    val dType: Dtype get() =  from.outDtypes[fromIndex]
}
