/*
 * Extension helpers on UniLayer that fetch its companion properties, choose an output dtype,
 * compare op names ignoring case, and read input shapes and dtypes from the layer's incoming graph
 * edges.
 */
package obvelia.layers

import graph.NnGraph
import kotlin.reflect.full.companionObjectInstance
import uni.model.model.UniLayerProperties
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer

fun UniLayer.companion(): UniLayerProperties {
    return this::class.companionObjectInstance as UniLayerProperties
}

fun UniLayer.getOutDType(index: Int): Dtype {
    // Any index at or past the list size falls back to the first dtype; with two dtypes, index 3
    // yields outDtypes[0].
    return if (index < outDtypes.size) outDtypes[index] else outDtypes[0]
}

fun UniLayer.isOp(op: String): Boolean = op.lowercase() == this.op.lowercase()


fun UniLayer.getInShapes(nnGraph: NnGraph): List<Shape> {
    return nnGraph.inEdges(this).map { it.shape }
}

fun UniLayer.getInDtypes(nnGraph: NnGraph): List<Dtype> {
    return nnGraph.inEdges(this).map { it.dType }
}
