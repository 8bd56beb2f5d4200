// Stand-in for the uni model's graphs (the outside uni.model library, which can't be had).
package uni.model.model

import uni.model.model.uni.layer.UniLayer

data class UniEdge(val from: UniLayer, val fromIndex: Int, val to: UniLayer, val toIndex: Int)

data class UniGraph(
    val name: String,
    val id: String,
    val ordinal: Int,
    val metadata: Map<String, String>,
    val layerNode: List<UniLayer>,
    val uniEdges: List<UniEdge>,
)

data class UniModel(val uniGraphs: List<UniGraph>)
