/*
 * Helpers that see through fused layers: a fused layer expands to the nodes of its subgraph, and
 * an edge port on a fused layer is redirected to the matching inner port, so layer lists and edges
 * point at real layers.
 */
package graph

import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import uni.model.model.UniGraph
import uni.model.model.uni.layer.UniLayer
import obvelia.layers.UniLayerFused

val emptyGid = emptyGid("")
fun emptyGid(name: String) = NnGraphId(name, "0", 0, mapOf())

fun UniLayer.firstLayer(): UniLayer =
    if (this is UniLayerFused) this.subGraph.nodes().first() else this

fun UniLayer.subLayers(): List<UniLayer> =
    if (this is UniLayerFused) this.subGraph.nodes() else listOf(this)

fun NnGraph.realLayers(): List<UniLayer> = this.nodes.flatMap { it.subLayers() }

fun UniGraph.realLayers(): List<UniLayer> = this.layerNode.flatMap { it.subLayers() }

/**
 * Unwraps only one level: a start on a fused layer maps to its subgraph's linksAfter entry at the
 * port index, and an end (below) maps to linksBefore.
 */
fun EdgeStartpoint<UniLayer>.actual(): EdgeStartpoint<UniLayer> {
    val n = node
    return if (n is UniLayerFused) n.subGraph.linksAfter.get(index) else this
}

fun EdgeEndpoint<UniLayer>.actual(): EdgeEndpoint<UniLayer> {
    val n = node
    return if (n is UniLayerFused) n.subGraph.linksBefore.get(index) else this
}

fun NnEdge.actualEdge(): NnEdge = NnEdge(startpoint.actual(), endpoint.actual())
