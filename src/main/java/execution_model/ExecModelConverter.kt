/*
 * Turns an NnGraph into an ExecutionModel: convert first rewrites the graph so every layer flagged
 * as having scratch gets an extra output edge to a scratch layer, then derives net info, layer
 * nodes, allocation info, a protobuf tensor table and a provider of constant tensors from that
 * rewritten graph. LayerConverter fills a shared list of inner tensors while building nodes, and
 * those tensors join the ones stored on the nodes before buildTensorTable encodes them.
 * buildFeLayout separately maps an axis convention to its protobuf layout.
 */
package execution_model

import altair.fln.model.pb.AllocationInfoPB
import altair.fln.model.pb.LayerNodePB
import altair.fln.model.pb.TensorTablePB

import graph.NnEdge
import graph.NnGraph

import java.util.IdentityHashMap

import kgraph.EdgeStartpoint
import kgraph.replacer.InsertedGraph

import kotlin.jvm.JvmStatic

import sdsplogger.ErrorCode
import sdsplogger.orFail
import sdsplogger.shouldEqual

import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerConst

import obvelia.ExtendedProperties
import obvelia.ExtendedProperties.allocationData
import obvelia.ExtendedProperties.hasScratch
import obvelia.common.ExtendedModelTools
import obvelia.common.QtypeSignedness
import obvelia.common.allocation.NetAllocationInfo
import obvelia.layers.UniGraphUtils
import obvelia.layers.UniLayerConstExtension.toTensor
import obvelia.layers.UniLayerFused

object ExecModelConverter {

    /**
     * Fails if the rewritten graph carries no allocation info, while missing net info falls back
     * to HWC with the graph's name.
     */
    @JvmStatic
    fun convert(nnGraphWithoutScratch: NnGraph): ExecutionModel {
        //Firstly, add scratches
        val nnGraph = addScratches(nnGraphWithoutScratch)

        //NetInfo
        val netInfo =
            UniGraphUtils.getNetInfo(nnGraph)
                ?: NetInfo(
                    nnGraph.gid.name,
                    AxisConvention.HWC,
                    "",
                )

        // Filled by buildFlnNode as a side effect, so the node mapping must run before the tensor
        // table is built below.
        val innerTensors = mutableListOf<TensorTableEntry>()

        //Nodes
        val flnNodes = nnGraph.nodes.mapNotNull { fln ->
            LayerConverter.buildFlnNode(fln, nnGraph, innerTensors)
        }

        //AllocationInfo
        val allocationInfo =
            UniGraphUtils.getAllocationInfo(nnGraph)
                ?: ErrorCode.GeneralError.fail("Graph without allocation info")

        // Nodes without a tensor table property contribute nothing; the per-node lists are
        // concatenated in node order.
        val tensors = nnGraph.nodes.mapNotNull { ExtendedProperties.TensorTableProperty.valueFrom(it) }.flatten()

        //TensorTable
        val tensorTable = buildTensorTable(tensors + innerTensors)

        // Keyed by layer name; if two const layers share a name, associate keeps the later one.
        val constTensors = nnGraph.nodes.filterIsInstance<UniLayerConst>().associate {
            it.name to it.toTensor()
        }

        return ExecutionModel(
            tensorTable = tensorTable,
            netInfo = netInfo,
            allocationInfo = allocationInfo,
            flnNodes = flnNodes,
            tensorProvider = SimpleTensorProvider(constTensors),
        )
    }

    /**
     * Rebuilds the graph with all original edges, adding nodes in schedule order and attaching a
     * scratch layer to each node that has scratch.
     */
    private fun addScratches(nnGraphWithoutScratch: NnGraph): NnGraph {
        val builderWithScratches = nnGraphWithoutScratch.emptyBuilder().addEdges(nnGraphWithoutScratch.edges)
        // Nodes without allocation data have a null key and sort first.
        val nodes = nnGraphWithoutScratch.nodes.sortedBy { it.allocationData()?.schedule() }
        // Keyed by identity, this records which new fused layer replaces each old one so edges can
        // be redirected at the end.
        val map = IdentityHashMap<UniLayer, UniLayer>()
        for (fln in nodes) {
            if (fln.hasScratch()) {
                if (fln is UniLayerFused) {
                    val scratchedChildren = fln.subGraph.nodes().filter { it.hasScratch() }
                    scratchedChildren.size.shouldEqual(1).orFail { "expected 1 layer with scratch in fln, got $scratchedChildren" }
                    val layerOfScratch = scratchedChildren.first()
                    // The scratch output follows the child's existing outputs; with one inner out
                    // edge and one outgoing link from the child, the index is 2.
                    val scratchIndex = fln.subGraph.outEdges(layerOfScratch).size + fln.subGraph.linksAfter.count { it.node === layerOfScratch }
                    val ne = EdgeStartpoint(node = layerOfScratch, outIndex = scratchIndex)
                    // Prepending the scratch link makes it output 0 of the fused layer, shifting
                    // every existing output up by one.
                    val newSubGraph =
                        InsertedGraph(fln.subGraph.nodes(), fln.subGraph.edges(), fln.subGraph.linksBefore, listOf(ne) + fln.subGraph.linksAfter)
                    val newFused = UniLayerFused(fln.name, newSubGraph, fln.extendedAttr)
                    val scratchLayer = ScratchHandler.scratchLayer(layerOfScratch.name)
                    // Outgoing edges are re-added from the new fused layer with fromIndex + 1, so
                    // old output 0 becomes output 1.
                    builderWithScratches.removeEdges { it.from === fln }
                        .forEach { builderWithScratches.addEdge(NnEdge(newFused, it.fromIndex + 1, it.to, it.toIndex)) }
                    // Still references the old layer; replaceEdges below redirects it to the new
                    // fused layer.
                    builderWithScratches.addEdge(NnEdge(fln, 0, scratchLayer, 0))
                    // The old fused layer is not added as a node; the rebuilt one takes its place.
                    builderWithScratches.addNode(newFused)
                    builderWithScratches.addNode(scratchLayer)

                    map[fln] = newFused
                } else {
                    val scratchLayer = ScratchHandler.scratchLayer(fln.name)
                    // The scratch output follows the distinct outputs in use; outputs 0 (two
                    // edges) and 1 (one edge) give index 2.
                    val scratchIndex = nnGraphWithoutScratch.outEdges(fln).map { it.fromIndex }.distinct().size
                    val ne = NnEdge(fln, scratchIndex, scratchLayer, 0)
                    builderWithScratches.addEdge(ne)
                    builderWithScratches.addNode(fln)
                    builderWithScratches.addNode(scratchLayer)
                }
            } else {
                builderWithScratches.addNode(fln)
            }
        }
        // Redirects every edge that still names an old fused layer, including the scratch edges
        // added above.
        if (map.isNotEmpty()) builderWithScratches.replaceEdges(map)
        return builderWithScratches.build(nnGraphWithoutScratch.spec)
    }

    /**
     * Only HWC and CHW have a protobuf layout; any other convention fails.
     */
    fun buildFeLayout(axisConvention: AxisConvention): LayerNodePB.FeLayout = when (axisConvention) {
        AxisConvention.HWC -> LayerNodePB.FeLayout.HwcLayout
        AxisConvention.CHW -> LayerNodePB.FeLayout.ChwLayout
        else -> ErrorCode.GeneralError.fail("ExecModelConverter.buildFeLayout function got unexpected FeLayout.$axisConvention")
    }

    @Suppress("unused")
    private fun buildAllocationInfoPb(allocInfo: NetAllocationInfo): AllocationInfoPB.AllocationInfo {
        val allocInfoPB = AllocationInfoPB.AllocationInfo.newBuilder()
        allocInfoPB.memory = allocInfo.memory
        allocInfoPB.lowerFlnBound = allocInfo.lowerFlnBound
        allocInfoPB.lowerCutBound = allocInfo.lowerCutBound
        allocInfoPB.runtimeStartAddress = allocInfo.runtimeStartAddress
        allocInfoPB.coefficientsStartAddress = allocInfo.coefficientsStartAddress
        allocInfoPB.coefficientsSize = allocInfo.coefficientsSize
        return allocInfoPB.build()
    }

    /**
     * Produces one TensorInfo per entry, in input order, each holding memory placement, layout,
     * type, dims and quantization info.
     */
    private fun buildTensorTable(tensorTable: List<TensorTableEntry>): List<TensorTablePB.TensorInfo> {
        return tensorTable.map { tensor: TensorTableEntry ->
            val tensorInfoPB = TensorTablePB.TensorInfo.newBuilder()
            // The id is stored as its string form.
            tensorInfoPB.id = tensor.id.toString()
            tensorInfoPB.staticMemoryAddress = tensor.staticMemoryAddress
            tensorInfoPB.staticMemorySize = tensor.staticMemorySize
            tensorInfoPB.serializationInfo = UniLayerConverter.buildSerializationInfo(tensor.serializationInfo)
            tensorInfoPB.tensorLayout = ExtendedModelTools.toTensorLayoutPB(tensor.dataFormat)
            //TensorType
            tensorInfoPB.type = when (tensor) {
                is ConstTensorTableEntry -> {
                    // Constant tensors have no dynamic memory, marked by NO_ADDRESS and NO_SIZE.
                    tensorInfoPB.dynamicMemoryAddress = ConstTensorTableEntry.NO_ADDRESS
                    tensorInfoPB.dynamicMemorySize = ConstTensorTableEntry.NO_SIZE
                    TensorTablePB.TensorInfoType.CONST
                }
                is RuntimeTensorTableEntryLike -> {
                    // Every runtime-like entry carries real dynamic memory, which is copied as is.
                    tensorInfoPB.dynamicMemoryAddress = tensor.dynamicMemoryAddress
                    tensorInfoPB.dynamicMemorySize = tensor.dynamicMemorySize
                    // Subtypes are checked in this order, so an entry matching more than one gets
                    // the first matching type; anything else fails.
                    when (tensor) {
                        is PlaceholderTensorTableEntry -> TensorTablePB.TensorInfoType.PLACEHOLDER
                        is OutputTensorTableEntry -> TensorTablePB.TensorInfoType.OUTPUT
                        is RuntimeTensorTableEntry -> TensorTablePB.TensorInfoType.RUNTIME
                        is InternalTensorTableEntry -> TensorTablePB.TensorInfoType.INTERNAL
                        else -> ErrorCode.GeneralError.fail("Unrecognized tensor type: ${tensor::class.simpleName}")
                    }
                }
                else -> ErrorCode.GeneralError.fail("Unrecognized tensor type: ${tensor::class.simpleName}")
            }
            //Dims
            tensor.shape.elements.forEach { tensorInfoPB.addDims(it.toInt()) }
            //QInfoType
            tensorInfoPB.setQInfoType(if (tensor.dtype.isFloat()) TensorTablePB.QInfoType.NO else TensorTablePB.QInfoType.INT)
            //QInfo
            val qtypePB = TensorTablePB.QInfo.newBuilder()
            // Quantization data is filled for every tensor, float ones included, while QInfoType
            // above only tells float from integer.
            qtypePB.qType = QtypeSignedness.toTypeString(tensor.dtype)
            // Multiplier values are converted to floats one by one, keeping their order.
            tensor.dtype.ml.forEach { qtypePB.addMl(it.toFloat()) }
            qtypePB.mlAxis = tensor.dtype.mlAxis
            qtypePB.nbits = tensor.dtype.nbits
            qtypePB.setQInfoShapeType(UniLayerConverter.buildQInfoShapeType(tensor.dtype.uniDtype))
            tensorInfoPB.setQInfo(qtypePB)
            //TensorInfo.Semantics
            val semanticsPB = TensorTablePB.Semantics.newBuilder()
            // An empty Semantics builder is set so the field is present with default values.
            tensorInfoPB.setSemantics(semanticsPB)
            tensorInfoPB.build()
        }
    }
}
