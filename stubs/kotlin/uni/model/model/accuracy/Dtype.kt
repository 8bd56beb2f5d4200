// Stand-in for the uni model's data types (the outside uni.model library, which can't be had):
// only the members this project reads.
package uni.model.model.accuracy

import java.io.Serializable

/** The element type of a tensor: float, or quantized by min-max ranges, or a lookup table. */
interface Dtype : Serializable {
    val valueNBits: Int
}

/** A quantized type. */
interface Qtype : Dtype

/** A type whose values index a table. */
interface Lut : Dtype {
    val table: List<Float>
    val tableNBits: Int
    val normalizedMin: Float
    val normalizedMax: Float
}

data class MinMaxOpenEnded(val min: Float, val max: Float) : Serializable

data class Dfloat(override val valueNBits: Int) : Dtype

data class QtypePerTensor(override val valueNBits: Int, val minMax: MinMaxOpenEnded) : Qtype

data class QtypePerAxis(override val valueNBits: Int, val axis: Int, val minMaxes: List<MinMaxOpenEnded>) : Qtype

data class QtypePerElement(override val valueNBits: Int, val minMaxes: List<MinMaxOpenEnded>) : Qtype

data class LutPerTensor(
    override val valueNBits: Int,
    override val table: List<Float>,
    override val tableNBits: Int,
    val minMax: MinMaxOpenEnded,
    override val normalizedMin: Float,
    override val normalizedMax: Float,
) : Lut

data class LutPerAxis(
    override val valueNBits: Int,
    override val table: List<Float>,
    override val tableNBits: Int,
    val axis: Int,
    val minMaxes: List<MinMaxOpenEnded>,
    override val normalizedMin: Float,
    override val normalizedMax: Float,
) : Lut
