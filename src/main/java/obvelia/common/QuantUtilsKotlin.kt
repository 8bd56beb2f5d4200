/*
 * Helpers for quantization ranges: a power-of-two magnitude from an observed min and max, and
 * symmetric or zero-based ranges wrapped into per-tensor types with a bit width.
 */
package obvelia.common

import uni.model.model.accuracy.MinMaxOpenEnded
import uni.model.model.accuracy.QtypePerTensor
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.pow

object QuantUtilsKotlin {
    fun pow2(x: Number): Float = 2.0.pow(x.toDouble()).toFloat()
    /**
     * Takes the larger of |min| and max and rounds it up to a power of two, e.g. min -3 and max 5
     * give 2^ceil(log2 5) = 8.
     */
    fun calcMlByMinMax(min: Float, max: Float): Float {
        val maxVal = max(abs(min), max)
        val tempML = pow2(ceil(log2(maxVal)))
        return if (tempML >= max)
            tempML
        else tempML * 2
    }

    @JvmStatic
    fun minMaxOpenEnded(signed: Boolean, th: Float): MinMaxOpenEnded {
        return if (signed) MinMaxOpenEnded(-th, th) else MinMaxOpenEnded(0f, th)
    }

    @JvmStatic
    fun minMaxSigned(th: Float): MinMaxOpenEnded {
        return MinMaxOpenEnded(-th, th)
    }

    @JvmStatic
    fun minMaxUnsigned(th: Float): MinMaxOpenEnded {
        return MinMaxOpenEnded(0f, th)
    }

    @JvmStatic
    fun unsignedPerTensor(nbits: Int, th: Float): QtypePerTensor {
        return QtypePerTensor(nbits, minMaxUnsigned(th))
    }

    @JvmStatic
    fun signedPerTensor(nbits: Int, th: Float): QtypePerTensor {
        return QtypePerTensor(nbits, minMaxSigned(th))
    }

    /**
     * Signed ranges are symmetric, so this spans -2^31 to 2^31 with 32 bits.
     */
    @JvmField
    val signedInt32: QtypePerTensor = QtypePerTensor(32, minMaxSigned(pow2(31)))

    @JvmField
    val signedInt16: QtypePerTensor = QtypePerTensor(16, minMaxSigned(pow2(15)))
}
