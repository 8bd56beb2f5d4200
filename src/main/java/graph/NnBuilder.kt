/*
 * Builder that collects layers and edges and turns them into an NnGraph carrying the graph id it
 * was created with.
 */
package graph

import kgraph.GraphBuilder
import kgraph.GraphSpecifics
import uni.model.model.uni.layer.UniLayer

class NnBuilder internal constructor(
    private val gid: NnGraphId,
    nodes: MutableList<UniLayer>,
    edges: MutableList<NnEdge>,
    specForBuilder: GraphSpecifics<NnGraph>,

    ) : GraphBuilder<UniLayer, NnEdge, NnGraph, NnBuilder>(nodes, edges, specForBuilder) {


    override fun toBuilder() = this
    /**
     * Throws UnsupportedOperationException; empty builders come from NnGraph.emptyBuilder instead.
     */
    override fun emptyBuilder(): NnBuilder {throw UnsupportedOperationException()}

    override fun createGraph(nodes: List<UniLayer>, edges: List<NnEdge>, specifics: GraphSpecifics<NnGraph>): NnGraph = NnGraph(gid, nodes, edges, specifics)
}
