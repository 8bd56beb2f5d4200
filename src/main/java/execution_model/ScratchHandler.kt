/*
 * Shared defaults for scratch tensors: a one-dimensional shape of 128 elements using
 * Xtype.noQtype's dtype, plus naming and layer creation keyed by source layer.
 */
package execution_model

import uni.model.model.uni.layer.TensorDesc
import uni.model.model.uni.layer.shapeOf
import obvelia.common.Xtype
import obvelia.layers.UniLayerDevNull

object ScratchHandler {
    @JvmField
    val defaultScratchSize = 128
    @JvmField
    val defaultScratchShape = shapeOf(defaultScratchSize)
    @JvmField
    val defaultScratchXType = Xtype.noQtype
    @JvmField
    val defaultScratchTensorDesc = TensorDesc(defaultScratchShape, defaultScratchXType.uniDtype)

    /**
     * For example, "conv1" gives "Scratch_of_conv1", and scratchLayer reuses this name.
     */
    @JvmStatic
    fun scratchNamer(sourceLayerName: String) = "Scratch_of_$sourceLayerName"

    @JvmStatic
    fun scratchLayer(sourceLayerName: String) = UniLayerDevNull(scratchNamer(sourceLayerName), true)
}
