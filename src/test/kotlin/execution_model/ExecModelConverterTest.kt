/*
 * Tests ExecModelConverter.convert on small allocated NnGraphs. Helpers put a schedule, a scratch
 * flag, tensor-table entries and an "orig" breadcrumb on each layer as extended attributes, and
 * chain the layers output 0 to input 0 with metadata pairs attached. The cases check the net and
 * allocation info, node order, tensor maps and layer-node content, and tensor-table rows and const
 * tensors. They also cover a fused layer whose inner layer has a scratch, and the failures for two
 * scratched inner layers, missing allocation info and an axis convention without a layout.
 */
package execution_model

import altair.fln.model.pb.LayerNodePB
import altair.fln.model.pb.TensorTablePB
import graph.NnEdge
import graph.NnGraph
import graph.emptyGid
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.GraphSpecifics
import kgraph.replacer.InsertedGraph
import obvelia.ExtendedProperties
import obvelia.common.FeBreadcrumbs
import obvelia.common.FeSerializationInfo
import obvelia.common.allocation.AllocationDataPerLayer
import obvelia.common.allocation.NetAllocationInfo
import obvelia.layers.UniGraphUtils
import obvelia.layers.UniLayerDevNull
import obvelia.layers.UniLayerFused
import org.junit.jupiter.api.Test
import uni.model.model.accuracy.Dfloat
import uni.model.model.accuracy.MinMaxOpenEnded
import uni.model.model.accuracy.QtypePerAxis
import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.TensorDesc
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerConst
import uni.model.model.uni.layer.UniLayerOutput
import uni.model.model.uni.layer.UniLayerPlaceholder
import uni.model.model.uni.layer.UniLayerRelu
import uni.model.model.uni.layer.shapeOf
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ExecModelConverterTest {
    private val shape = shapeOf(1, 4)
    private val f32 = Dfloat(32)
    /**
     * Per-axis 8-bit quantization on axis 1 with two ranges. The placeholder's table row is
     * expected to show nbits 8, mlAxis 1 and two values in its ml list.
     */
    private val q8 = QtypePerAxis(8, 1, listOf(MinMaxOpenEnded(-2f, 2f), MinMaxOpenEnded(-4f, 4f)))
    private val desc = TensorDesc(shape, f32)
    /**
     * One axis with order 0, prePad 1 and postPad 2, plus SIMD axis 0. The table row is expected
     * to show prePad 1.
     */
    private val info = FeSerializationInfo(listOf(FeSerializationInfo.AxisInfo(0, 1, 2)), 0)
    private val allocInfo = UniGraphUtils.setAllocationInfo(NetAllocationInfo(1, 2, 3, 4, 5, 6)).let { it.first to it.second!! }

    /**
     * The four maps are merged with Map plus, so a later map would win on a shared key.
     */
    private fun attrs(schedule: Int, scratch: Boolean = false, vararg entries: TensorTableEntry): Map<String, Any> =
        ExtendedProperties.theAllocations.asAnyMap(AllocationDataPerLayer(schedule)) +
            ExtendedProperties.hasScratchAsAttrs(scratch) +
            ExtendedProperties.TensorTableProperty.asAnyMap(entries.toList()) +
            ExtendedProperties.breadcrumbsProperty.asAnyMap(FeBreadcrumbs(listOf("orig")))

    private fun relu(name: String, schedule: Int, scratch: Boolean = false, vararg entries: TensorTableEntry) =
        UniLayerRelu(name, outShapes = listOf(shape), outDtypes = listOf(f32), extendedAttr = attrs(schedule, scratch, *entries))

    /**
     * Chains the layers in list order. For [input, const, r, out] the edges are in→c, c→relu and
     * relu→out, which is why relu's input is c:0 and not in:0.
     */
    private fun graph(layers: List<UniLayer>, vararg meta: Pair<String, String>) = NnGraph(
        emptyGid("net").addMetadata(meta.toMap()), layers,
        layers.zipWithNext { a, b -> NnEdge(a, 0, b, 0) }, GraphSpecifics())

    /**
     * The layer's own output dtype is f32, but its entry's descriptor is q8. The table row follows
     * the entry and shows INT quantization.
     */
    private val input = UniLayerPlaceholder("in", listOf(shape), listOf(f32), extendedAttr = attrs(0, false,
        PlaceholderTensorTableEntry(TensorId("in", 0), TensorDesc(shape, q8), info, 100, 16, 0, 0, DataFormat.NCHW)))
    private val out = UniLayerOutput("out", extendedAttr = attrs(9))

    @Test
    fun convertsAllocatedGraphToExecutionModel() {
        // The const entry has static address 64 and size 8 and no dynamic memory. Its row is
        // expected to show dynamic address -1 and size 0.
        val const = UniLayerConst("c", listOf(1f, 2f), listOf(shape), listOf(f32), extendedAttr = attrs(1, false,
            ConstTensorTableEntry(TensorId("c", 0), desc, FeSerializationInfo.empty, 64, 8, DataFormat.NC)))
        val r = relu("relu", 2, true, RuntimeTensorTableEntry(TensorId("relu", 0), desc, info, 200, 16, 0, 0, DataFormat.NHWC))
        val netInfo = NetInfo("net", AxisConvention.CHW, "7")
        // The schedules 0, 1, 2 and 9 set the expected node order in, c, relu, out.
        val model = ExecModelConverter.convert(graph(listOf(input, const, r, out), allocInfo, UniGraphUtils.setNetInfo(netInfo)))

        assertEquals(netInfo, model.netInfo)
        assertEquals(NetAllocationInfo(1, 2, 3, 4, 5, 6), model.allocationInfo)
        assertEquals(listOf("in", "c", "relu", "out"), model.flnNodes.map { it.layerNodes.single().originalUniLayer.name })
        val reluNode = model.flnNodes[2]
        // Keys name the consuming layer and its input index, and values name the producing output.
        assertEquals(mapOf("relu:0" to "c:0"), reluNode.inputTensorsMap)
        // the scratch takes the next free output of relu
        assertEquals(listOf("relu:0", "relu:1"), reluNode.outputTensorsMap.keys.toList())
        with(reluNode.layerNodes.single()) {
            assertEquals(listOf("c:0"), inputTensorsIdList)
            assertEquals(listOf("relu:0", "relu:1"), outputTensorsIdList)
            // The CHW convention from the net info gives ChwLayout.
            assertEquals(LayerNodePB.FeLayout.ChwLayout, layout)
            assertEquals(listOf("orig"), breadcrumbsPB.crumbsList)
            assertTrue(hasDnnNode())
            assertEquals("Relu", dnnNode.op)
        }
        // There is one row per tensor-table entry, in node order, and out contributes none because
        // it has no entries.
        assertEquals(listOf("in:0", "c:0", "relu:0"), model.tensorTable.map { it.id })
        assertEquals(listOf(TensorTablePB.TensorInfoType.PLACEHOLDER, TensorTablePB.TensorInfoType.CONST, TensorTablePB.TensorInfoType.RUNTIME),
            model.tensorTable.map { it.type })
        with(model.tensorTable[0]) {
            // The placeholder's four numbers come back in constructor order: dynamic address,
            // dynamic size, static address, static size.
            assertEquals(listOf(100, 16, 0, 0), listOf(dynamicMemoryAddress, dynamicMemorySize, staticMemoryAddress, staticMemorySize))
            assertEquals(listOf(1, 4), dimsList)
            assertEquals(TensorTablePB.TensorLayout.LAYOUT_NCHW, tensorLayout)
            assertEquals(1, serializationInfo.axisInfoList.single().prePad)
            assertEquals(TensorTablePB.QInfoType.INT, qInfoType)
            assertEquals(listOf("round", "2.0,4.0", "1", "8", "PER_AXIS"),
                with(qInfo) { listOf(qType, mlList.joinToString(","), "$mlAxis", "$nbits", "$qInfoShapeType") })
        }
        assertEquals(listOf(-1, 0, 64), with(model.tensorTable[1]) { listOf(dynamicMemoryAddress, dynamicMemorySize, staticMemoryAddress) })
        assertEquals(TensorTablePB.QInfoType.NO, model.tensorTable[1].qInfoType)
        assertEquals(ConstTensor(doubleArrayOf(1.0, 2.0), null), model.tensorProvider.getTensor("c"))
        // An unknown name gives ConstTensor.empty rather than an exception.
        assertEquals(ConstTensor.empty, model.tensorProvider.getTensor("nothing"))
    }

    @Test
    fun fusedLayerWithScratchedChildMovesItsOutputsUp() {
        // r1 is scratched and holds the internal entry r1:0, which is the tensor passed to r2
        // inside the fused layer.
        val r1 = relu("r1", 0, true, InternalTensorTableEntry(TensorId("r1", 0), desc, DataFormat.NHWC))
        val r2 = relu("r2", 0)
        val fused = UniLayerFused("f", InsertedGraph(listOf(r1, r2), listOf(NnEdge(r1, 0, r2, 0)),
            listOf(EdgeEndpoint(r1, 0)), listOf(EdgeStartpoint(r2, 0))), attrs(1))
        // The fused layer's entry is r1 input 0 and its exit is r2 output 0, so the outer edges
        // in→f and f→out resolve to r1 and r2.
        val model = ExecModelConverter.convert(graph(listOf(input, fused, out), allocInfo))

        val node = model.flnNodes[1]
        assertEquals(listOf("r1", "r2"), node.layerNodes.map { it.originalUniLayer.name })
        assertEquals(mapOf("r1:0" to "in:0"), node.inputTensorsMap)
        // The fused node's outputs are r1's scratch and r2:0, while r1:0 stays inside the node.
        assertEquals(listOf("r1:1", "r2:0"), node.outputTensorsMap.keys.toList())
        // The scratch id comes before r1's real output in the layer node's list.
        assertEquals(listOf("r1:1", "r1:0"), node.layerNodes[0].outputTensorsIdList)
        assertEquals(listOf("r1:0"), node.layerNodes[1].inputTensorsIdList)
        // The next node's input names the inner producer r2:0, not f:0.
        assertEquals(mapOf("out:0" to "r2:0"), model.flnNodes[2].inputTensorsMap)
        // no net info: HWC, as convert's default
        assertEquals(LayerNodePB.FeLayout.HwcLayout, node.layerNodes[0].layout)
        // The internal entry becomes an INTERNAL row, and r2, with no entries, adds none.
        assertEquals(listOf("in:0" to TensorTablePB.TensorInfoType.PLACEHOLDER, "r1:0" to TensorTablePB.TensorInfoType.INTERNAL),
            model.tensorTable.map { it.id to it.type })
    }

    @Test
    fun scratchRulesAndMissingAllocationInfo() {
        // without scratches each node is converted once
        val plain = ExecModelConverter.convert(graph(listOf(input, relu("a", 1), out), allocInfo))
        assertEquals(3, plain.flnNodes.size)
        // an extended layer is carried as its wildcard
        val devNull = UniLayerDevNull("d", false, extendedAttr = attrs(2))
        val node = ExecModelConverter.convert(graph(listOf(input, devNull), allocInfo)).flnNodes[1].layerNodes.single()
        assertEquals("DevNull", node.wildcardLayer.op)
        // The wildcard's special attributes are stored as text.
        assertEquals("false", node.wildcardLayer.specialAttrMap["isScratch"])

        // Two scratched inner layers in one fused layer are rejected.
        val twoScratched = relu("f", 1, true)
        val bad = UniLayerFused("bad", InsertedGraph(listOf(twoScratched, relu("g", 1, true)), listOf(),
            listOf(EdgeEndpoint(twoScratched, 0)), listOf(EdgeStartpoint(twoScratched, 0))))
        assertTrue(assertFailsWith<RuntimeException> { ExecModelConverter.convert(graph(listOf(input, bad), allocInfo)) }
            .message!!.contains("expected 1 layer with scratch"))
        // This graph has no allocation-info metadata, so convert fails.
        assertTrue(assertFailsWith<RuntimeException> { ExecModelConverter.convert(graph(listOf(input, out))) }
            .message!!.contains("Graph without allocation info"))
        // NoConvention has no FeLayout, so buildFeLayout fails.
        assertFailsWith<RuntimeException> { ExecModelConverter.buildFeLayout(AxisConvention.NoConvention) }
    }
}
