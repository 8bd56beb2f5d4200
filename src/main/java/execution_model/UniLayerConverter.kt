/*
 * Turns uni layers into the layer-node protobuf messages of the execution model, and maps tensor
 * serialization info and dtypes onto tensor-table protobuf fields. makeInternalLayer chooses the
 * layer's payload from its class, derives tensor id strings from the edges it is given, copies the
 * layer's breadcrumbs and takes its layout from ExecModelConverter.buildFeLayout. The other two
 * public helpers stand alone, and the object keeps no state.
 */
package execution_model

import altair.fln.model.pb.LayerNodePB
import altair.fln.model.pb.TensorTablePB
import altair.fln.model.pb.WildcardPB
import altair.flnLayer.model.pb.graph.BreadcrumbsPB
import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import graph.NnEdge

import sdsplogger.ErrorCode

import uni.model.extended.ExtendedUniLayer
import uni.model.model.LayerBuilder
import uni.model.model.accuracy.Dfloat
import uni.model.model.accuracy.Dtype
import uni.model.model.accuracy.LutPerAxis
import uni.model.model.accuracy.LutPerTensor
import uni.model.model.accuracy.QtypePerAxis
import uni.model.model.accuracy.QtypePerElement
import uni.model.model.accuracy.QtypePerTensor
import uni.model.model.uni.layer.UniLayer

import obvelia.ExtendedProperties.breadcrumbsProperty
import obvelia.common.FeSerializationInfo

object UniLayerConverter {

    /**
     * The layer node of [ul]: its input tensors are the ids of the outputs that feed it, its output
     * tensors its own used outputs, both as "layer:index". An extended layer is carried as its
     * wildcard, any other layer as a DnnGraphNode.
     */
    @JvmStatic
    fun makeInternalLayer(ul: UniLayer, inEdges: List<NnEdge>, outEdges: List<NnEdge>, axisConvention: AxisConvention): LayerNode {
        // The safe cast gives null for any layer that is not extended, and that one null check
        // then sets the node case, the DnnGraphNode and the wildcard together, so exactly one
        // payload is filled.
        val wildcard = (ul as? ExtendedUniLayer)?.let { buildWildcard(it) }
        // Inputs are sorted by target index so that list position equals input slot: edges from
        // w:0 into slot 1 and in:0 into slot 0 give [in:0, w:0]. Outputs use the layer's own name
        // and each used output index once, however many edges leave it.
        return LayerNode(
            if (wildcard != null) LayerNodePB.LayerNode.NodeCase.WILDCARD_LAYER else LayerNodePB.LayerNode.NodeCase.DNN_NODE,
            if (wildcard != null) null else buildDnnNode(ul),
            wildcard,
            inEdges.sortedBy { it.toIndex }.map { TensorId(it.from.name, it.fromIndex).toString() },
            outEdges.map { TensorId(it.from.name, it.fromIndex).toString() }.distinct(),
            BreadcrumbsPB.Breadcrumbs.newBuilder().addAllCrumbs(ul.breadcrumbsProperty().crumbs).build(),
            ExecModelConverter.buildFeLayout(axisConvention),
            ul
        )
    }

    /**
     * Every attribute from LayerBuilder's map is stored as its toString text.
     */
    private fun buildDnnNode(ul: UniLayer): DnnGraphNodePb.DnnGraphNode =
        DnnGraphNodePb.DnnGraphNode.newBuilder()
            .setName(ul.name)
            .setOp(ul.op)
            .putAllAttributes(LayerBuilder(ul).asMap().mapValues { it.value.toString() })
            .build()

    /**
     * Special attributes are stored as text too, so the boolean false becomes "false".
     */
    private fun buildWildcard(ul: ExtendedUniLayer): WildcardPB.Wildcard {
        val wildcard = ul.toWildcard()
        return WildcardPB.Wildcard.newBuilder()
            .setName(wildcard.name)
            .setOp(wildcard.op)
            .putAllSpecialAttr(wildcard.specialAttr.mapValues { it.value.toString() })
            .build()
    }

    @JvmStatic
    fun buildSerializationInfo(serializationInfo: FeSerializationInfo): TensorTablePB.SerializationInfo {
        val res = TensorTablePB.SerializationInfo.newBuilder()
        // One AxisInfo message is added per axis, in the order of the source list.
        serializationInfo.axisInfo.forEach {
            res.addAxisInfo(TensorTablePB.AxisInfo.newBuilder().setOrder(it.order).setPrePad(it.prePad).setPostPad(it.postPad))
        }
        // The SIMD axis and its presence flag are set only when simdAxis is non-null; otherwise
        // both keep their protobuf defaults.
        serializationInfo.simdAxis?.let { res.setHasSimdAxis(true).setSimdAxis(it) }
        return res.build()
    }

    /**
     * Each known Dtype class maps to one shape type. Any other class fails through GeneralError
     * with the class's simple name.
     */
    @JvmStatic
    fun buildQInfoShapeType(dtype: Dtype): TensorTablePB.QInfoShapeType = when (dtype) {
        is Dfloat -> TensorTablePB.QInfoShapeType.FLOAT
        is QtypePerTensor -> TensorTablePB.QInfoShapeType.PER_TENSOR
        is QtypePerAxis -> TensorTablePB.QInfoShapeType.PER_AXIS
        is QtypePerElement -> TensorTablePB.QInfoShapeType.PER_ELEMENT
        is LutPerTensor -> TensorTablePB.QInfoShapeType.LUT_PER_TENSOR
        is LutPerAxis -> TensorTablePB.QInfoShapeType.LUT_PER_AXIS
        else -> ErrorCode.GeneralError.fail("unknown Dtype ${dtype::class.simpleName}")
    }
}
