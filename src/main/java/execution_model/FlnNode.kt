package execution_model

/**
 * One node of the execution model: the layer nodes it runs, and its tensor ids by input and output.
 */
class FlnNode {
    val layerNodes: MutableList<LayerNode> = mutableListOf()
    val inputTensorsMap: MutableMap<String, String> = linkedMapOf()
    val outputTensorsMap: MutableMap<String, String> = linkedMapOf()
}
