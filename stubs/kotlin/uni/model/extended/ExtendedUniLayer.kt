// Stand-in for the uni model's extension layers (the outside uni.model library, which can't be had):
// a layer kind the uni model doesn't know is saved as its wildcard and made again by its converter.
package uni.model.extended

import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerWildcard

abstract class ExtendedUniLayer(
    name: String,
    outShapes: List<Shape>,
    outDtypes: List<Dtype>,
    history: List<String>,
    extendedAttr: Map<String, Any>,
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    abstract fun calcOutShapes(shapes: List<Shape>): Result<List<Shape>>

    abstract fun toWildcard(): UniLayerWildcard
}

/** Makes an extension layer again from its wildcard. */
interface ExtendedUniLayerConverter {
    fun convert(wildcard: UniLayerWildcard): ExtendedUniLayer
}
