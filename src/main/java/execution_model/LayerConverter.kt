/*
 * Converts one layer of an NnGraph into an FlnNode for the execution model. buildFlnNode gathers a
 * plain layer, or every node inside a fused layer's subgraph, together with its edges, and passes
 * each to UniLayerConverter with the graph's axis convention. It then records the layer's outer
 * tensors as "name:index" ids. getActualEdge maps a fused layer's ports to the inner links they
 * stand for.
 */
package execution_model

import graph.NnEdge
import graph.NnGraph
import graph.actualEdge
import kgraph.EdgeEndpoint
import kgraph.EdgeLink
import kgraph.EdgeStartpoint
import kgraph.replacer.GraphFragment
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerOutput
import obvelia.ExtendedProperties
import obvelia.layers.UniGraphUtils
import obvelia.layers.UniLayerDevNull
import obvelia.layers.UniLayerFused

object LayerConverter {
    data class Layer(val ul: UniLayer, val inEdges: List<NnEdge>, val outEdges: List<NnEdge>)

    /**
     * For a fused layer, outer edges are paired with subGraph.linksBefore or linksAfter by
     * position, so the i-th outer edge belongs to the inner layer that the i-th link names. zip
     * stops at the shorter list. Edges inside the subgraph that touch ul are appended after those.
     */
    private fun getLayerWithEdges(nnGraph: NnGraph, ul: UniLayer, fused: UniLayerFused?): Layer {
        if (fused == null) {
            val inEdges = nnGraph.inEdges(ul).map { it.actualEdge() }
            val outEdges = nnGraph.outEdges(ul).map { it.actualEdge() }
            return Layer(ul, inEdges, outEdges)
        } else {
            val inEdges =
                    (nnGraph.inEdges(fused) zip fused.subGraph.linksBefore).filter {
                        it.second.node == ul
                    }.map {
                        it.first
                    }.map {
                        it.actualEdge()
                    } +
                            fused.subGraph.edges().filter { it.to == ul }
            val outEdges = (nnGraph.outEdges(fused) zip fused.subGraph.linksAfter).filter {
                it.second.node == ul
            }.map {
                it.first
            }.map {
                it.actualEdge()
            } + fused.subGraph.edges().filter { it.from == ul }
            return Layer(ul, inEdges, outEdges)
        }
    }

    /**
     * Returns null only for scratch DevNull layers, and otherwise one FlnNode that may hold
     * several internal layers. For a fused layer, its subgraph's tensor table entries are appended
     * to innerTensors, which is never cleared here.
     */
    fun buildFlnNode(layer: UniLayer, nnGraph: NnGraph,
                     innerTensors: MutableList<TensorTableEntry>): FlnNode? {
        if (layer is UniLayerDevNull && layer.isScratch) {
            // Scratch layers produce no node.
            return null
        }

        val flnNode = FlnNode()

        val layerNodes: List<Layer>
        if (layer is UniLayerFused) {
            addInnerEdges(layer.subGraph, innerTensors)
            layerNodes = layer.subGraph.nodes().map { getLayerWithEdges(nnGraph, it, layer) }
        } else {
            layerNodes = listOf(getLayerWithEdges(nnGraph, layer, null))
        }

        // Falls back to HWC, as ExecModelConverter's default net info, when the graph has no net info.
        val netAxisConvention = UniGraphUtils.getNetInfo(nnGraph)?.axisConvention ?: AxisConvention.HWC

        flnNode.layerNodes.addAll(layerNodes.map {
            UniLayerConverter.makeInternalLayer(it.ul, it.inEdges, it.outEdges, netAxisConvention)
        })

        // Each key is the consuming port and each value the producing port, both given as ids from
        // getActualEdge.
        for (e in nnGraph.inEdges(layer)) {
            flnNode.inputTensorsMap.put(getActualEdge(e.endpoint), getActualEdge(e.startpoint))
        }
        // Edges into the "output_sync" output layer are not exposed as outputs.
        for (e in nnGraph.outEdges(layer).filterNot { it.to is UniLayerOutput && it.to.name == "output_sync" }) {
            flnNode.outputTensorsMap.put(getActualEdge(e.startpoint), getActualEdge(e.startpoint))
        }

        return flnNode
    }

    private fun addInnerEdges(subGraph: GraphFragment<UniLayer, NnEdge>,
                              innerTensors: MutableList<TensorTableEntry>) {
        for (node in subGraph.nodes()) {
            ExtendedProperties.TensorTableProperty.valueFrom(node)?.let {
                innerTensors.addAll(it)
            }
        }
    }

    /**
     * A link to port 0 of a layer named "conv1" gives "conv1:0".
     */
    private fun id(link: EdgeLink<UniLayer>): String {
        return link.node.name + ":" + link.index
    }

    /**
     * For a fused node, the outer input index is looked up in linksBefore, so that index 1 becomes
     * linksBefore[1] and the id names the inner layer that reads the tensor.
     */
    private fun getActualEdge(endPoint: EdgeEndpoint<UniLayer>): String {
        return id(if (endPoint.node is UniLayerFused) {
            endPoint.node.subGraph.linksBefore[endPoint.index]
        } else {
            endPoint
        })
    }
    /**
     * This is the output-side counterpart, which resolves a fused node's outer output index
     * through linksAfter.
     */
    private fun getActualEdge(startPoint: EdgeStartpoint<UniLayer>): String {
        return id(if (startPoint.node is UniLayerFused) {
            startPoint.node.subGraph.linksAfter[startPoint.index]
        } else {
            startPoint
        })
    }
}
