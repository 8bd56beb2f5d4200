/*
 * Pairs a subgraph to remove with the fragment that replaces it. The constructor checks that both
 * sides have equally many distinct entry and exit links, and the lazy maps pair old boundary edge
 * ends with new links by list position.
 */
package kgraph.replacer

import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.Graph
import kgraph.IndexedEdge
import kgraph.gRequire

data class Insert<N, E : IndexedEdge<N, E>, G : Graph<N, E, G, *>>
internal constructor(
    val toRemove: SubGraph<N, E, G>,
    val toAdd: GraphFragment<N, E>,
) {

    init {
        // Only distinct counts are compared, so the order of the links is not checked.
        gRequire(toRemove.linksBefore.distinct().size == toAdd.linksBefore.distinct().size) {
            "linksBefore was ${toRemove.linksBefore}. can't change to ${toAdd.linksBefore}"
        }

        gRequire(toRemove.linksAfter.distinct().size == toAdd.linksAfter.distinct().size) {
            "linksAfter was ${toRemove.linksAfter}. can't change to ${toAdd.linksAfter}"
        }
    }


    val oldNodes: List<N> = toRemove.nodes()

    val matchedLinksAfter: Map<EdgeStartpoint<N>, EdgeStartpoint<N>> by lazy {
        // first throws if the node has no out-edge at the link's index.
        val edgesAfter =
            toRemove.linksAfter.map { link ->
                toRemove.superGraph.outEdges(link.node).first { it.fromIndex == link.index }
            }

        // Pairs by position, so the order of toAdd.linksAfter must match that of
        // toRemove.linksAfter.
        toAdd.linksAfter
            .zip(edgesAfter)
            .associateBy({ it.second.startpoint }, { it.first })
    }

    val matchedLinksBefore: Map<EdgeEndpoint<N>, EdgeEndpoint<N>> by lazy {
        val edgesBefore = toRemove.linksBefore.map { link ->
            toRemove.superGraph.inEdges(link.node).first { it.toIndex == link.index }
        }

        toAdd.linksBefore
            .zip(edgesBefore)
            .associateBy({ it.second.endpoint }, { it.first })
    }
}
