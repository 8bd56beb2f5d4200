// An example of the library in use, outside its packages and its jar: build a small allocated NN
// graph, turn it into an execution model, then save its model to a file and load it back.
package example

import execution_model.AxisConvention
import execution_model.ExecModelConverter
import execution_model.NetInfo
import execution_model.PlaceholderTensorTableEntry
import execution_model.TensorId
import graph.NnEdge
import graph.NnGraph
import graph.emptyGid
import java.nio.file.Files
import kgraph.GraphSpecifics
import obvelia.ExtendedProperties
import obvelia.Serializer
import obvelia.common.FeSerializationInfo
import obvelia.common.allocation.AllocationDataPerLayer
import obvelia.common.allocation.NetAllocationInfo
import obvelia.layers.UniGraphUtils
import uni.model.model.UniEdge
import uni.model.model.UniGraph
import uni.model.model.UniModel
import uni.model.model.accuracy.Dfloat
import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.TensorDesc
import uni.model.model.uni.layer.UniLayerConst
import uni.model.model.uni.layer.UniLayerMatmul
import uni.model.model.uni.layer.UniLayerOutput
import uni.model.model.uni.layer.UniLayerPlaceholder
import uni.model.model.uni.layer.UniLayerRelu
import uni.model.model.uni.layer.shapeOf

/**
 * Every layer gets a schedule position from 0 to 4 in chain order, and the graph's metadata
 * carries net and allocation info, which convert needs.
 */
fun main() {
    val shape = shapeOf(1, 4)
    val f32 = Dfloat(32)
    // Builds the allocation attribute map of one layer from its schedule position alone; its list
    // of output allocations stays at its empty default.
    fun scheduled(schedule: Int) = ExtendedProperties.theAllocations.asAnyMap(AllocationDataPerLayer(schedule))

    // The placeholder also carries its tensor table entry with dynamic address 0, dynamic size 16
    // and no static memory. Sixteen bytes fits four 32-bit values of shape 1x4.
    val input = UniLayerPlaceholder("in", listOf(shape), listOf(f32), extendedAttr = scheduled(0) +
        ExtendedProperties.TensorTableProperty.asAnyMap(listOf(PlaceholderTensorTableEntry(TensorId("in", 0),
            TensorDesc(shape, f32), FeSerializationInfo.empty, 0, 16, 0, 0, DataFormat.NHWC))))
    val weights = UniLayerConst("w", listOf(1f, 2f, 3f, 4f), listOf(shape), listOf(f32), extendedAttr = scheduled(1))
    val matmul = UniLayerMatmul("mm", listOf(shape), listOf(f32), extendedAttr = scheduled(2))
    // The scratch flag gives relu an extra output, relu:1, after its real output relu:0.
    val relu = UniLayerRelu("relu", outShapes = listOf(shape), outDtypes = listOf(f32),
        extendedAttr = scheduled(3) + ExtendedProperties.hasScratchAsAttrs(true))
    val output = UniLayerOutput("out", extendedAttr = scheduled(4))
    // setAllocationInfo yields a pair with a nullable value, and the !! makes it a plain metadata
    // entry. Without this entry convert fails with "Graph without allocation info".
    val gid = emptyGid("example").addMetadata(mapOf(
        UniGraphUtils.setNetInfo(NetInfo("example", AxisConvention.HWC, "1")),
        UniGraphUtils.setAllocationInfo(NetAllocationInfo(4096, 0, 0, 0, 1024, 64)).let { it.first to it.second!! }))
    // The weights feed matmul's input 1 and the placeholder its input 0, so matmul's input list
    // comes out as in:0, w:0.
    val graph = NnGraph(gid, listOf(input, weights, matmul, relu, output), listOf(
        NnEdge(input, 0, matmul, 0), NnEdge(weights, 0, matmul, 1), NnEdge(matmul, 0, relu, 0), NnEdge(relu, 0, output, 0)),
        GraphSpecifics())

    val model = ExecModelConverter.convert(graph)
    println("net: ${model.netInfo}")
    for (node in model.flnNodes) {
        // No layer here is fused, so each execution node holds exactly one layer node and single()
        // does not throw.
        val layer = node.layerNodes.single()
        println("node ${layer.originalUniLayer.name}: in ${node.inputTensorsMap} out ${node.outputTensorsMap.keys} layout ${layer.layout}")
    }
    model.tensorTable.forEach { println("tensor ${it.id} ${it.type} dims ${it.dimsList}") }
    // The const's values come back as the data of a ConstTensor looked up by layer name.
    println("weights: ${model.tensorProvider.getTensor("w").data.toList()}")

    // Rewraps the graph as a one-graph UniModel: its id fields, its nodes as they are, and each
    // NnEdge copied into a UniEdge with the same ends and indices.
    val uniModel = UniModel(listOf(UniGraph(gid.name, gid.id, gid.ordinal.toInt(), gid.metadata, graph.nodes,
        graph.edges.map { UniEdge(it.from, it.fromIndex, it.to, it.toIndex) })))
    val file = Serializer.save(uniModel, Files.createTempDirectory("example").toString(), "example")
    // Loads from the returned file's path, and with no index fromUniModel takes the model's first
    // graph.
    val loaded = NnGraph.fromUniModel(Serializer.load(file.path))
    println("saved to $file, loaded back: $loaded")
}
