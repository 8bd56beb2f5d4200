/*
 * Holds one graph layer's node kind, input and output tensor ids, breadcrumbs, layout and source
 * UniLayer. The node kind decides which of the two nullable payloads the lazy accessors expose.
 */
package execution_model

import altair.fln.model.pb.LayerNodePB
import altair.fln.model.pb.WildcardPB
import altair.flnLayer.model.pb.graph.BreadcrumbsPB
import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import uni.model.model.uni.layer.UniLayer

data class LayerNode(
    val nodeCase: LayerNodePB.LayerNode.NodeCase,
    private val dnnNode_: DnnGraphNodePb.DnnGraphNode?,
    private val wildcardLayer_: WildcardPB.Wildcard?,
    val inputTensorsIdList: List<String>,
    val outputTensorsIdList: List<String>,
    val breadcrumbsPB: BreadcrumbsPB.Breadcrumbs,
    val layout: LayerNodePB.FeLayout,
    val originalUniLayer: UniLayer
) {
    /**
     * Resolved once on first access. A non-DNN case yields the protobuf default instance instead
     * of null. A DNN_NODE case needs a non-null payload, or the cast throws.
     */
    val dnnNode: DnnGraphNodePb.DnnGraphNode by lazy {
        if (hasDnnNode()) {
            dnnNode_ as DnnGraphNodePb.DnnGraphNode
        } else {
            DnnGraphNodePb.DnnGraphNode.getDefaultInstance()
        }
    }

    val wildcardLayer: WildcardPB.Wildcard by lazy {
        if (hasWildcardLayer()) {
            wildcardLayer_ as WildcardPB.Wildcard
        } else {
            WildcardPB.Wildcard.getDefaultInstance()
        }
    }

    /**
     * Presence comes from nodeCase alone; the nullable payload fields are not inspected.
     */
    fun hasDnnNode(): Boolean = nodeCase == LayerNodePB.LayerNode.NodeCase.DNN_NODE
    fun hasWildcardLayer(): Boolean {
        return nodeCase == LayerNodePB.LayerNode.NodeCase.WILDCARD_LAYER
    }
}
