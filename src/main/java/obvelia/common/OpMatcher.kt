/*
 * Translates operator names between two naming schemes and derives a label for a layer from its
 * op. A fixed table pairs each name with its counterpart, and two lowercased lookup maps built
 * from it make conversion ignore case, while names not in the table pass through unchanged. Layer
 * labels first collapse clipped Relu variants to "ReluX" and then map to the Scala-side name;
 * fused layers join an abbreviation of each sub-node.
 */
package obvelia.common

import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerRelu
import uni.model.model.uni.layer.UniLayerRelu6
import obvelia.layers.UniLayerFused

object OpMatcher {

    private val map = mapOf(
            "FullyConnected" to "MatMulBias",
            "Decode" to "BoxDecode",
            "Broadcast" to "BroadcastTo",
            "PRelu" to "Prelu",
            "Matmul" to "MatMul",
            "MultiClassNonMaxSuppression" to "MultiClassNms"
    )

    private val scalaToKotlin: Map<String, String> = map.map { it.value.lowercase() to it.key }.toMap()
    private val kotlinToScala: Map<String, String> = map.mapKeys { it.key.lowercase() }

    fun getScalaOp(op: String): String {
        return kotlinToScala[op.lowercase()] ?: op
    }

    fun getKotlinOp(op: String): String {
        return scalaToKotlin[op.lowercase()] ?: op
    }

    // Relu6 and clipped Relu layers are reported as "ReluX"
    private fun opConsiderReluX(node: UniLayer): String = when (node) {
        is UniLayerRelu6 -> "ReluX"
        is UniLayerRelu -> if (node.clippingValue == Float.MAX_VALUE) node.op else "ReluX"
        else -> node.op
    }

    // keeps only upper-case letters and digits
    private fun short(op: String): String = op.filter { it.isUpperCase() or it.isDigit() }

    val UniLayer.kind: String
        get() {
            return if (this is UniLayerFused) {
                // For example, a fused FullyConnected followed by Relu6 gives "MMB_RX".
                subGraph.nodes().joinToString("_") { short(getScalaOp(opConsiderReluX(it))) }
            } else {
                getScalaOp(opConsiderReluX(this))
            }
        }

    // same as kind, but single layers are returned in lowercase
    fun UniLayer.scalaOp(): String {
        return if (this is UniLayerFused) {
            subGraph.nodes().joinToString("_") { short(getScalaOp(opConsiderReluX(it))) }
        } else {
            getScalaOp(opConsiderReluX(this)).lowercase()
        }
    }
}
