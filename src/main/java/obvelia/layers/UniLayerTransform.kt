/*
 * Defines a layer that carries input and output serialization info and converts between the
 * generic wildcard form and this type. The companion's convert reads both infos from the
 * wildcard's specialAttr through the ExtendedProperties keys and builds the layer. toWildcard goes
 * the other way, passing extraParams, which writes both infos back under those same keys, so the
 * two directions mirror each other.
 */
package obvelia.layers

import uni.model.extended.ExtendedUniLayer
import uni.model.extended.ExtendedUniLayerConverter
import uni.model.model.MetaProperty
import uni.model.model.UniLayerProperties
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerWildcard

import obvelia.ExtendedProperties
import obvelia.common.FeSerializationInfo

class UniLayerTransform(name: String,
                        val inSerializationInfo: FeSerializationInfo,
                        val outSerializationInfo: FeSerializationInfo,
                        outShapes: List<Shape> = listOf(),
                        outDtypes: List<Dtype> = listOf(),
                        history: List<String> = listOf(),
                        extendedAttr: Map<String, Any> = mapOf()) : ExtendedUniLayer(name,
    outShapes,
    outDtypes,
    history,
    extendedAttr) {

    companion object : UniLayerProperties(), ExtendedUniLayerConverter {
        /**
         * The layer takes a single input named "input".
         */
        override val inputNames = listOf("input")

        override val outputNames = listOf("")


        override fun convert(wildcard: UniLayerWildcard): ExtendedUniLayer {
            val inS = ExtendedProperties.load(ExtendedProperties.theInSerializationInfo, wildcard.specialAttr)
            val outS = ExtendedProperties.load(ExtendedProperties.theOutSerializationInfo, wildcard.specialAttr)

            return UniLayerTransform(wildcard.name, inS, outS, wildcard.outShapes, wildcard.outDtypes, wildcard.history,
                wildcard.extendedAttr)
        }
    }

    /**
     * Reads op from the companion object, so every instance reports the same op as its converter.
     */
    override val op = UniLayerTransform.op

    /**
     * Exactly one output is valid, since the range is 1 to 1.
     */
    override val validOutputRange = IntRange(1, 1)

    override fun calcOutShapes(shapes: List<Shape>): Result<List<Shape>> {
        TODO("Not yet implemented")
    }

    /**
     * Inverse of convert: name, shapes, dtypes, history and extended attributes pass through
     * unchanged, and the serialization infos travel in the params map.
     */
    override fun toWildcard(): UniLayerWildcard {
        return UniLayerWildcard(name,
            op,
            extraParams(),
            outShapes,
            outDtypes,
            history,
            extendedAttr)
    }

    /**
     * Kotlin map plus keeps right-hand entries on key clashes, so any key produced by both infos
     * takes the output info's value.
     */
    fun extraParams(): Map<String, Any?> {
        return ExtendedProperties.theInSerializationInfo.asAnyMap(inSerializationInfo) +
                ExtendedProperties.theOutSerializationInfo.asAnyMap(outSerializationInfo)
    }
}
