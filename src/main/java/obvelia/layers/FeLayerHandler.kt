/*
 * Handlers compute a layer's output shapes from its input shapes, with a flag for a removed batch
 * dimension, and create its extra data.
 */
package obvelia.layers

import uni.model.model.uni.layer.ILayerExtra
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer

interface FeLayerHandler<out L : UniLayer> {

    fun calculateOutShape(layer: @UnsafeVariance L, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape>
    fun createExtra(): ILayerExtra
}
