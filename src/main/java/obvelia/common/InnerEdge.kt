/*
 * Graph edge joining string-named nodes at indexed ports; new lets the base class create edges of
 * this type, and the second constructor wraps plain names and indices into endpoints.
 */
package obvelia.common

import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.IndexedEdgeImpl

class InnerEdge(startpoint: EdgeStartpoint<String>, endpoint: EdgeEndpoint<String>) : IndexedEdgeImpl<String, InnerEdge>(startpoint, endpoint) {
    override fun new(from: EdgeStartpoint<String>, to: EdgeEndpoint<String>): InnerEdge {
        return InnerEdge(from, to)
    }

    constructor(from: String, fromIndex: Int, to: String, toIndex: Int) : this(
        EdgeStartpoint(from, fromIndex),
        EdgeEndpoint(to, toIndex)
    )
}
