/*
 * Graph of layers connected by NnEdges and tagged with an NnGraphId. The companion builds
 * instances from a UniModel graph, from raw layers and edges, or empty. Builders made by toBuilder
 * copy the current node and edge lists and keep the gid and spec. Equality looks only at nodes,
 * edges and id metadata.
 */
package graph

import java.util.IdentityHashMap
import java.util.Objects
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.GraphSpecifics
import kgraph.IndexedGraph
import kgraph.PropertyIdentifier
import uni.model.model.UniGraph
import uni.model.model.UniModel
import uni.model.model.uni.layer.UniLayer

class NnGraph(
    val gid: NnGraphId,
    nodes: Collection<UniLayer>,
    edges: Collection<NnEdge>,
    spec: GraphSpecifics<NnGraph>,
    attributes: MutableMap<PropertyIdentifier<*>, Any> = linkedMapOf(),
    nodeAttributes: IdentityHashMap<UniLayer, MutableMap<PropertyIdentifier<*>, Any>> = IdentityHashMap(),
) : IndexedGraph<UniLayer, NnEdge, NnGraph, NnBuilder>(
    nodes.toList(),
    edges.toList(),
    spec,
    attributes,
    nodeAttributes
) {

    companion object {
        fun UniGraph.gid() = NnGraphId(name, id, ordinal.toShort(), metadata)
        /**
         * Creates a throwaway empty graph only to get a builder with the given gid.
         */
        fun emptyBuilder(gid: NnGraphId = emptyGid): NnBuilder = NnGraph(gid, setOf(), setOf(), GraphSpecifics()).emptyBuilder()

        /**
         * Uses emptyGid and default GraphSpecifics, so the result has no name or metadata.
         */
        fun unchecked(
            layers: Collection<UniLayer>,
            edges: Collection<NnEdge>
        ): NnGraph = NnGraph(emptyGid, layers, edges, GraphSpecifics())

        fun fromUniModel(uniModel: UniModel, index: Int = 0): NnGraph {
            val graph0 = uniModel.uniGraphs[index]
            // Rebuilds each UniModel edge as an NnEdge with the same layers and port indices.
            val edges0 = graph0.uniEdges.map { NnEdge(it.from, it.fromIndex, it.to, it.toIndex) }
            return NnGraph(graph0.gid(), graph0.layerNode, edges0, GraphSpecifics())
        }
    }

    override fun toBuilder() = NnBuilder(gid, nodes.toMutableList(), edges.toMutableList(), this.spec)
    override fun emptyBuilder(): NnBuilder = NnBuilder(gid, mutableListOf(), mutableListOf(), spec)
    override fun toString() = nodes.joinToString("->") { it.name }
    override fun provideEdge(from: EdgeStartpoint<UniLayer>, to: EdgeEndpoint<UniLayer>) = NnEdge(from, to)

    /**
     * Hashes only nodes and edges, which stays consistent with equals because equal graphs share
     * both.
     */
    override fun hashCode() = Objects.hash(nodes, edges)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NnGraph) return false

        if (other.nodes != this.nodes) return false
        if (other.edges != this.edges) return false
        // Name, id and ordinal are ignored, so two graphs that differ only in those compare equal.
        if (other.gid.metadata != this.gid.metadata) return false

        return true
    }

    fun addMetaData(metaData: Map<String, String>): NnGraph = NnGraph(gid.addMetadata(metaData), nodes, edges, spec)
}
