/*
 * Defines an extended layer type that carries a single scratch flag. The layer round-trips through
 * the generic wildcard form. toWildcard stores the flag under the isScratch key, and the
 * companion's convert reads it back to rebuild the layer.
 */
package obvelia.layers

import uni.model.extended.ExtendedUniLayer
import uni.model.extended.ExtendedUniLayerConverter
import uni.model.model.UniLayerProperties
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerWildcard
import kotlin.ranges.IntRange

class UniLayerDevNull(name: String,
                      val isScratch: Boolean,
                      outShapes: List<Shape> = emptyList(),
                      outDtypes: List<Dtype> = emptyList(),
                      history: List<String> = emptyList(),
                      extendedAttr: Map<String, Any> = emptyMap()
): ExtendedUniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    override val op: String = Companion.op

    override fun calcOutShapes(shapes: List<Shape>): Result<List<Shape>> {
        TODO("Not yet implemented")
    }

    override fun toWildcard(): UniLayerWildcard = UniLayerWildcard(this.name, this.op, mapOf(IS_SCRATCH to this.isScratch), this.outShapes, this.outDtypes, this.history, this.extendedAttr)


    companion object: UniLayerProperties(), ExtendedUniLayerConverter {
        const val IS_SCRATCH = "isScratch"

        override fun convert(wildcard: UniLayerWildcard): UniLayerDevNull {
            // A wildcard without the key yields false; only the name, the flag and the extended
            // attributes are copied, so a rebuilt layer starts with empty shapes, dtypes and
            // history.
            val isScratch = wildcard.specialAttr.getOrDefault(IS_SCRATCH, false) as Boolean
            return UniLayerDevNull(wildcard.name, isScratch,
                    extendedAttr = wildcard.extendedAttr)
        }
    }


    /**
     * Only output index 0 is valid.
     */
    override val validOutputRange: IntRange = 0..0


}
