// Stand-in for the uni model's tensor descriptions (the outside uni.model library, which can't be
// had): only the members this project reads.
package uni.model.model.uni.layer

import java.io.Serializable
import uni.model.model.accuracy.Dtype

data class Shape(val elements: List<Int>) : Serializable {
    val rank: Int get() = elements.size

    fun product(): Int = elements.fold(1) { acc, e -> acc * e }

    fun removeLeadingOnes(): Shape = Shape(elements.dropWhile { it == 1 })

    override fun toString() = elements.joinToString(",", "[", "]")
}

fun shapeOf(vararg elements: Int) = Shape(elements.toList())
fun shapeOf(elements: List<Int>) = Shape(elements)

data class TensorDesc(val shape: Shape, val qtype: Dtype) : Serializable

/** How a tensor's values lie in memory. */
enum class DataFormat { NHWC, NCHW, NC }

/** The meaning of one axis. */
enum class Semantic { B, H, W, C, AN, BX, KH, KW, CI, CO, DT, CS, CH_GROUP, S }

data class Layout(val semantics: List<Semantic>) : Serializable

/** Extra data a layer handler attaches to a layer. */
interface ILayerExtra
