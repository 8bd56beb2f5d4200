/*
 * A pad layer counts as zero padding when its constant value is within 2^-16 of zero.
 */
package obvelia.layers

import uni.model.model.uni.layer.UniLayerPad
import kotlin.math.abs
import kotlin.math.pow

object UniLayerPadExtension {

    val eps: Float = 2.0.pow(-16).toFloat()


    fun UniLayerPad.isZeroPad(): Boolean = abs(this.constantValues - 0.0F) <= eps

}
