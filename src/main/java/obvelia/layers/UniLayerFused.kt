/*
 * Wraps a fragment of a layer graph as one fused layer whose input and output counts come from the
 * fragment's boundary links. toWildcard and the companion's convert turn the fragment into a
 * wildcard by sub-node names and back, and describe gives the same structure in plain maps.
 * Per-sub-layer attributes sit in extendedAttr under keys built by subAttPrefix. replaceChildren
 * returns a new instance rather than changing this one.
 */
package obvelia.layers

import graph.NnEdge
import java.util.IdentityHashMap
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.replacer.GraphFragment
import kgraph.replacer.InsertedGraph
import kgraph.without
import sydaLix.SydaLix
import uni.model.extended.ExtendedUniLayer
import uni.model.extended.ExtendedUniLayerConverter
import uni.model.model.LayerBuilder
import uni.model.model.UniLayerProperties
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerWildcard
import obvelia.common.InnerEdge
import obvelia.common.WildcardSerialize

/**
 * Instances come only from the companion's invoke, create and convert, or from replaceChildren, so
 * both valid ranges always hold one exact count.
 */
class UniLayerFused private constructor(
    name: String,
    val subGraph: GraphFragment<UniLayer, NnEdge>,
    override val validInputRange: IntRange,
    override val validOutputRange: IntRange,
    outShapes: List<Shape> = listOf(),
    outDtypes: List<Dtype> = listOf(),
    history: List<String> = listOf(),
    extendedAttr: Map<String, Any> = mapOf(),
) : ExtendedUniLayer(name, outShapes, outDtypes, history, extendedAttr), SydaLix.CalculableLayer {
    override val op: String = Companion.op

    override fun calcOutShapes(shapes: List<Shape>): Result<List<Shape>> = TODO("Not yet implemented")

    /**
     * Nodes are referred to only by name here, so sub-layer names must differ for convert to
     * rebuild the same fragment.
     */
    override fun toWildcard(): UniLayerWildcard {
        val wildcardSerializer = WildcardSerialize.FusedLayerBuilder()
        subGraph.nodes().forEach { wildcardSerializer.addSubNode(it) }
        subGraph.edges().forEach { wildcardSerializer.addInnerEdge(it.from.name, it.fromIndex, it.to.name, it.toIndex) }
        subGraph.linksBefore.forEach { wildcardSerializer.addLinkBefore(it.node.name, it.index) }
        subGraph.linksAfter.forEach { wildcardSerializer.addLinkAfter(it.node.name, it.index) }
        return wildcardSerializer.build(name, outShapes, outDtypes, history, extendedAttr)
    }

    fun describe(): WildcardSerialize.FusedLayerDesc {
        val wildcardSerializer = WildcardSerialize.FusedLayerDesc()
        // Groups attributes per node with the prefix stripped: for node "conv1", key
        // "sub(conv1)-qtype" becomes "qtype" under inQtypes["conv1"]. Keys without that prefix are
        // left out.
        subGraph.nodes().map { Pair(it.name, removePrefixFromKeys(extendedAttr, subAttPrefix(it.name))) }
            .forEach { wildcardSerializer.inQtypes.put(it.first, it.second) }
        subGraph.nodes().forEach { wildcardSerializer.layers.put(it.name, LayerBuilder(it).asMap()) }
        subGraph.edges().forEach { wildcardSerializer.edges.add(InnerEdge(it.from.name, it.fromIndex, it.to.name, it.toIndex)) }
        subGraph.linksBefore.forEach { wildcardSerializer.edgesIn.add(EdgeEndpoint(it.node.name, it.index)) }
        subGraph.linksAfter.forEach { wildcardSerializer.edgesOut.add(EdgeStartpoint(it.node.name, it.index)) }
        return wildcardSerializer
    }

    /**
     * Each name joins the boundary node, the link index and that node's own input name: node
     * "add", index 1 and input "y" give "add:1:y".
     */
    override fun calcInputNames(): List<String> =
        //todo check is correct
        subGraph.linksBefore.map { val layerInputName = SydaLix.getInputNames(it.node)[it.index]
            "${it.node.name}:${it.index}:${layerInputName}" }
    override fun calcOutputNames(): List<String> =
        //todo check is correct
        subGraph.linksAfter.map { val layerOutputName = SydaLix.getOutputNames(it.node)[it.index]
            "${it.node.name}:${it.index}:${layerOutputName}" }

    /**
     * Shapes, dtypes, history and attributes are copied unchanged and are not derived again from
     * the new nodes.
     */
    fun replaceChildren(map: Map<UniLayer, UniLayer>): UniLayerFused {
        val newSubGraph = subGraph.replaceAll(map)
        return UniLayerFused(
            name,
            newSubGraph,
            validInputRange,
            validOutputRange,
            outShapes,
            outDtypes,
            history,
            extendedAttr
        )
    }

    /**
     * Pairs nodes in subGraph.nodes() order with newChildren. zip stops at the shorter list, so
     * surplus nodes get no entry. IdentityHashMap matches by reference, so distinct layers that
     * are equal still map apart.
     */
    fun replaceChildren(newChildren: List<UniLayer>) =
        replaceChildren(
            subGraph.nodes().zip(newChildren).associateTo(IdentityHashMap()) { it }
        )

    private fun removePrefixFromKeys(map: Map<String, Any>, prefix: String) =
        map.entries.mapNotNull {
            if (it.key.startsWith(prefix)) Pair(it.key.substring(prefix.length), it.value) else null
        }.toMap()

    companion object : UniLayerProperties(), ExtendedUniLayerConverter {

        @JvmStatic
        operator
        fun invoke(
            name: String,
            subGraph: GraphFragment<UniLayer, NnEdge>,
            extendedAttr: Map<String, Any> = mapOf()
        ): UniLayerFused {
            // Startpoints of inner edges are the outputs used inside the fragment.
            val innerEdges = subGraph.edges().map { it.startpoint }

            // distinct keeps a node linked out more than once from adding its outputs twice.
            val sinks = subGraph.linksAfter.map { it.node }.distinct()
            // Per sink, the indices that start an inner edge are passed to without. For example, a
            // sink with outputs 0, 1 and 2 whose output 1 feeds another sub-node leaves 1 out of
            // the list it passes on.
            val outShapes = sinks.flatMap { node -> node.outShapes.without(innerEdges.filter { it.node == node }
                .map { it.index }) }
            val outDtypes = sinks.flatMap { node -> node.outDtypes.without(innerEdges.filter { it.node == node }
                .map { it.index }) }

            val inCount = subGraph.linksBefore.size
            val outCount = subGraph.linksAfter.size
            return UniLayerFused(
                name,
                subGraph,
                inCount..inCount,
                outCount..outCount, outShapes, outDtypes,
                extendedAttr = extendedAttr,
            )
        }

        // Unlike invoke, shapes and dtypes are taken as given, not derived from the sinks.
        @JvmStatic
        fun create(name: String,
                   subGraph: GraphFragment<UniLayer, NnEdge>,
                   outShapes: List<Shape>,
                   outDtypes: List<Dtype>,
                   history: List<String>,
                   extendedLayerAttributes: Map<String, Any>,
        ): UniLayerFused {
            val inCount = subGraph.linksBefore.size
            val outCount = subGraph.linksAfter.size
            return UniLayerFused(
                name,
                subGraph,
                inCount..inCount,
                outCount..outCount, outShapes, outDtypes, history, extendedLayerAttributes
            )
        }

        @JvmStatic
        override fun convert(wildcard: UniLayerWildcard): UniLayerFused {
            val graphData = WildcardSerialize.readFusedLayer(wildcard.specialAttr)
            val nodes = graphData.layers
                .map { (name, attrs) -> Pair(name, createLayer(name, attrs)) }.toMap()
            // The !! throws NullPointerException if an edge names a layer absent from layers; the
            // links below fail the same way.
            val edges = graphData.edges.map { NnEdge(nodes[it.from]!!, it.fromIndex, nodes[it.to]!!, it.toIndex) }

            val linksBefore = graphData.edgesIn.map { EdgeEndpoint(nodes[it.node]!!, it.index) }
            val linksAfter = graphData.edgesOut.map { EdgeStartpoint(nodes[it.node]!!, it.index) }

            val subGraph = InsertedGraph(nodes.values.toList(), edges, linksBefore, linksAfter)

            return create(wildcard.name, subGraph, wildcard.outShapes, wildcard.outDtypes, wildcard.history, wildcard.extendedAttr)
        }

        fun createLayer(name: String, attrs: Map<String, Any>): UniLayer =
            UniLayer.nodeToUniLayer(attrs["op"] as String, name, attrs)

        @JvmStatic
        fun subAttPrefix(subLayerName: String) = "sub($subLayerName)-"
    }
}
