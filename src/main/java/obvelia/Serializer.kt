/*
 * Saves a UniModel as a graph definition under a directory and network name, and loads one back
 * from a file path. Loading passes the converters for the transform, dev-null and fused layers, so
 * those extended layer types can be rebuilt.
 */
package obvelia

import java.io.File

import uni.model.converter.GraphDefToUniModelConverter
import uni.model.converter.UniModelPath
import uni.model.converter.UniModelToGraphDefConverter
import uni.model.extended.ExtendedUniLayerConverter
import uni.model.model.UniModel

import obvelia.layers.UniLayerDevNull
import obvelia.layers.UniLayerFused
import obvelia.layers.UniLayerTransform

class Serializer {
    companion object {
        /**
         * Each converter is keyed by its layer class's op name, so load can match stored ops to
         * these three converters.
         */
        private val instructions: Map<String, ExtendedUniLayerConverter> = mapOf(UniLayerTransform.op to UniLayerTransform,
                UniLayerDevNull.op to UniLayerDevNull,
                UniLayerFused.op to UniLayerFused)

        @JvmStatic
        fun save(model: UniModel, dir: String, netName: String): File {
            val uniModelPath = UniModelPath(dir, netName)
            UniModelToGraphDefConverter.convert(model, uniModelPath)
            // Returns the file for the same UniModelPath that the converter wrote to.
            return uniModelPath.toFile()
        }

        @JvmStatic
        fun load(filePath: String): UniModel = GraphDefToUniModelConverter.convert(filePath, instructions)
    }

}
