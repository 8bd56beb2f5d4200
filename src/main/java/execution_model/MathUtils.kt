package execution_model

import kotlin.jvm.JvmStatic
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow

object MathUtils {

    /**
     * @return the first multiplied by the factor nearest to [i] (greater or equals to [i])
     */
    @JvmStatic
    fun ceil(i: Int, factor: Int): Int {
        // Rounds up by integer division. For example, i=10 and factor=4 gives (10+3)/4=3, so the
        // result is 12. factor must be non-zero.
        val r = (i + (factor - 1)) / factor
        return r * factor
    }

    /**
     * @return the first multiplied by the factor nearest to [i] (lower or equals to [i])
     */
    @JvmStatic
    fun floor(i: Int, factor: Int = 1): Int {
        val r = i / factor
        return r * factor
    }

    @JvmStatic
    fun scaleDown(num:Int,scale:Double) :Int = ceil(num / scale).toInt()

    @JvmStatic
    fun scaleUp(num:Int,scale: Double):Int = (num * scale).toInt()

    /**
     * Example: x=5, base=2 gives ceil(2.32)=3, so the result is 8.
     */
    @JvmStatic
    fun nextPower(x: Double,base:Double): Int = base.pow(ceil(ln(x) / ln(base))).toInt()

    @JvmStatic
    fun nextPower2(x:Double): Int = nextPower(x,2.0)
}
