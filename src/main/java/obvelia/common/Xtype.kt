/*
 * Xtype wraps a uni-model Dtype and, at construction, reads the sign, bit width, per-channel max
 * levels and axis out of it. The Dtype stays the stored state. Each modifier on Xtype builds a new
 * Dtype through the Dtype extension functions below and wraps it again, so the derived fields are
 * computed afresh each time. The extension functions rebuild one quantization variant with a
 * single field changed, and fail through ErrorCode where a variant cannot take that change. The
 * companion also acts as a PropertyEncoder, converting lists of Xtype to and from lists of Dtype
 * element by element.
 */
package obvelia.common

import java.util.Objects
import sdsplogger.ErrorCode
import sdsplogger.orFail
import sdsplogger.shouldEqual
import uni.model.model.PropertyEncoder
import uni.model.model.accuracy.Dfloat
import uni.model.model.accuracy.Dtype
import uni.model.model.accuracy.Lut
import uni.model.model.accuracy.LutPerAxis
import uni.model.model.accuracy.LutPerTensor
import uni.model.model.accuracy.MinMaxOpenEnded
import uni.model.model.accuracy.Qtype
import uni.model.model.accuracy.QtypePerAxis
import uni.model.model.accuracy.QtypePerElement
import uni.model.model.accuracy.QtypePerTensor
import uni.model.model.uni.layer.Shape
import obvelia.common.QtypeSignedness.QtypeFloat
import obvelia.common.QtypeSignedness.QtypeSigned
import obvelia.common.QtypeSignedness.QtypeUnsigned

/**
 * This class holds information about the quantization of a single tensor. As over-specifying
 * these parameters can lead to compiled graph that are correct but not optimal we only hold the
 * absolute minimum required to de-quantize a quantized tensor:
 *  - the quant type, signed unsigned or float
 *  - for quant types, the value nbits, how many bits the value uses
 *  - for quant types, the range maxlevels
 *
 * We don't hold a tensor scale or zero point here so as to not lock ourselves to PTQ method, the
 * tfmot follows original gemmlowp scheme with a zero ponint and scale, but future quantization with
 * affine scaling for example may not. The maxlevels correspond to the ml in the gemmlowp paper,
 * equation 5. As the same says, ml^0 = S and zero point in
 * gemmlowp is Z = 0. The maxlevels are used only in requantize instructions and not anywhere else.
 *
 * For a quantized unsigned integer N of nbits the dequantization procedure is as follows
 * `    x = (N - 2^nbits)/ml0()               `
 * and for signed integer N of nbits
 * `    x = N/ml0()                           `
 * For float, the normal float32 representation is to be used. By convention float values are not
 * de-quantized but the requantize instruction keeps this property and only perform the scale and
 * quantization.
 */
data class Xtype(val uniDtype: Dtype) {
    val sign: QtypeSignedness
    val mlAxis: Int
    val nbits: Int
    val ml: List<Float>
    /**
     * The fields are set once from uniDtype. For Dfloat, ml is empty and mlAxis is -1. For the Lut
     * variants, nbits holds tableNBits rather than valueNBits.
     */
    init {
        val qdata = createQuantDataFromDtype(uniDtype)
        sign =  qdata.sign
        mlAxis = qdata.mlAxis
        nbits = qdata.nbits
        ml = qdata.ml
    }

    /**
     * maxlevels when you only have one
     */
    fun ml0() : Float {
        // An empty ml list, as for Dfloat or a per-axis type with no ranges, falls back to MAX_ML.
        return if(ml.isEmpty()){
            MAX_ML

        }else ml[0]
    }

    fun matchesShape(shape: Shape): Boolean = uniDtype.matchesShape(shape)

    fun copy(
            newSign : QtypeSignedness? = null,
            newNBits : Int? = null,
            newMl : List<Float>? = null,
            newMlAxis : Int? = null
    ): Xtype{
        // The changes are applied in a fixed order: sign, bits, ml, axis. Sign comes before ml
        // because withMl builds the new ranges with the current signedness. Axis comes last
        // because withMl can turn a per-tensor type into a per-axis type at axis -1, and
        // withMlAxis would leave a per-tensor type unchanged if it ran first.
        var res = uniDtype
        if (newSign != null){
            res = res.withSignedness(newSign)
        }
        if (newNBits != null){
            res = res.withNBits(newNBits)
        }
        if (newMl != null){
            res = res.withMl(newMl)
        }
        if (newMlAxis != null){
            res = res.withMlAxis(newMlAxis)
        }
        return Xtype(res)
    }
    fun withSignedness(sign: QtypeSignedness): Xtype {
        return Xtype(uniDtype.withSignedness(sign))
    }

    /**
     * The ml is set before the axis for the same reason as in copy: a per-tensor type given
     * several values becomes per-axis, and only then can the axis be set.
     */
    fun withMl(newMlAxis: Int, newMl : List<Float>): Xtype {
        return Xtype(uniDtype.withMl(newMl).withMlAxis(newMlAxis))
    }

    /**
     * @return another Xytpe where the only thing that changed is nbits.
     */
    fun withBits(newNbits: Int): Xtype {
        // For Lut types this fails unless newNbits already equals tableNBits.
        return Xtype(uniDtype.withNBits(newNbits))
    }

    override fun equals(other: Any?): Boolean {

        if(other !is Xtype) {
            return false
        }

        // Only the derived fields are compared, so the stored Dtype variant, Lut tables and range
        // minimums beyond the sign do not count. mlAxis is ignored when ml has at most one entry:
        // QtypePerTensor(8, (0, 1)) with axis 0 equals a one-entry QtypePerAxis at axis 2.
        return  sign == other.sign &&
                        ml == other.ml &&
                        (mlAxis == other.mlAxis || ml.size <= 1) &&
                        nbits == other.nbits
    }

    override fun hashCode(): Int {
        // This hashes 0 in place of the axis when ml has at most one entry, matching equals, so
        // equal instances always hash equal.
        return Objects.hash(sign, ml, if (ml.size <= 1) 0 else mlAxis, nbits)
    }

    override fun toString(): String = "Xtype($uniDtype)"

    fun isSigned(): Boolean = sign == QtypeSignedness.QtypeSigned
    fun isUnsigned(): Boolean = sign == QtypeSignedness.QtypeUnsigned
    fun isFloat(): Boolean = sign == QtypeSignedness.QtypeFloat

    companion object: PropertyEncoder<List<Xtype>, List<Dtype>>() {
        @JvmField val MAX_ML =  QuantUtilsKotlin.pow2(32)
        @JvmField val MIN_ML =  QuantUtilsKotlin.pow2(-32)

        /**
         * This is an unquantized 8-bit Dfloat.
         */
        @JvmField val noQtype = noQtype(8)

        @JvmStatic
        fun perAxis(sign: QtypeSignedness, ml: List<Float>, mlAxis: Int, nbits: Int): Xtype {
            // Each ml becomes a range through mlThreshold: (-ml, ml) when signed and (0, ml) when
            // unsigned. A float sign fails.
            return Xtype(QtypePerAxis(
                nbits,
                mlAxis,
                ml.mlThreshold(sign)
            ))
        }

        @JvmStatic
        fun perTensor(sign: QtypeSignedness, ml:  Float, nbits: Int): Xtype {
            return Xtype(QtypePerTensor(
                nbits,
                mlThreshold(ml, sign)
            ))
        }

        @JvmStatic
        fun perElement(sign: QtypeSignedness, ml:  List<Float>, nbits: Int): Xtype {
            return Xtype(QtypePerElement(
                nbits,
                ml.mlThreshold(sign)
            ))
        }


        /**
         * Utility to go from ml and quant type to typesafe Qtype refined-union
         */
        @JvmStatic
        fun fromSignedness(
                sign: QtypeSignedness,
                mls: List<Float>,
                mlAxis: Int,
                nBits: Int
        ): Xtype{
            // A float sign ignores mls and mlAxis. A single value gives a per-tensor type and
            // drops the axis. For example, unsigned [0.5] at axis 3 gives QtypePerTensor(nBits,
            // (0, 0.5)). Any other count, including an empty list, gives a per-axis type.
            return if (sign == QtypeSignedness.QtypeFloat){
                noQtype(nBits)
            }
            else if (mls.size == 1){
                perTensor(sign, mls.first(), nBits)
            }
            else {
                perAxis(sign, mls, mlAxis, nBits)
            }
        }

        @JvmStatic
        fun fromSignedBoolean(
            signed: Boolean,
            ml: List<Float>,
            mlAxis: Int,
            nbits: Int
        ) :Xtype {
            return if(signed) SignedQtype(ml, mlAxis, nbits) else UnsignedQtype(ml, mlAxis,nbits)
        }

        @JvmStatic
        fun UnsignedQtype (ml: List<Float>, mlAxis: Int, nbits: Int) : Xtype = fromSignedness(QtypeSignedness.QtypeUnsigned, ml, mlAxis, nbits)
        @JvmStatic
        fun SignedQtype (ml: List<Float>, mlAxis: Int, nbits: Int) : Xtype = fromSignedness(QtypeSignedness.QtypeSigned, ml, mlAxis, nbits)

        @JvmStatic
        fun Xtype.removeBatchAxis() : Xtype {
            // Dropping the leading batch dimension shifts each positive axis down by one, so 2
            // becomes 1. Axis 0 and negative axes, which count from the end, are kept. Types other
            // than the per-axis variants are returned unchanged.
            return when(val dtype = uniDtype){
                is QtypePerAxis -> {
                    val newAxis = if (dtype.axis <= 0){
                        dtype.axis
                    }else{
                        dtype.axis - 1
                    }
                    Xtype(QtypePerAxis(dtype.valueNBits, newAxis, dtype.minMaxes))
                }
                is LutPerAxis -> {
                    val newAxis = if (dtype.axis <= 0){
                        dtype.axis
                    }else{
                        dtype.axis - 1
                    }
                    Xtype(LutPerAxis(dtype.valueNBits, dtype.table, dtype.tableNBits, newAxis, dtype.minMaxes, dtype.normalizedMin, dtype.normalizedMax))
                }
                else -> {
                    this
                }
            }
        }

        /**
         * Unquantized types and bits is float, so return the same amount of bits
         */
        @JvmStatic
        fun noQtype(nbits: Int): Xtype {
            return Xtype(Dfloat(nbits))
        }

        override fun encode(
            value: List<Xtype>
        ): List<Dtype> {
            return value.map{it.uniDtype}
        }

        override fun decode(attrValue: List<Dtype>): List<Xtype> {
            return attrValue.map { Xtype(it) }
        }

        private fun createQuantDataFromDtype(dType: Dtype): QData {
            // Per-tensor and per-element types report axis 0. Both Lut variants replace the
            // reported bit width with tableNBits. Any other Dtype throws a RuntimeException.
            return when(dType){
                is QtypePerAxis -> {
                    qTypeFromMinMaxList(dType.minMaxes, dType.axis, dType.valueNBits)
                }
                is QtypePerTensor -> {
                    qTypeFromMinMaxList(listOf(dType.minMax), 0, dType.valueNBits)
                }
                is QtypePerElement -> {
                    qTypeFromMinMaxList(dType.minMaxes, 0, dType.valueNBits)
                }
                is Dfloat -> {
                    QData(QtypeSignedness.QtypeFloat, listOf(), -1, dType.valueNBits)
                }
                is LutPerTensor -> {
                    qTypeFromMinMaxList(listOf(dType.minMax), 0, dType.valueNBits).copy(nbits = dType.tableNBits)
                }
                is LutPerAxis -> {
                    qTypeFromMinMaxList(dType.minMaxes, dType.axis, dType.valueNBits).copy(nbits = dType.tableNBits)
                } else -> throw RuntimeException("got unexpected Qinfo type from uni-model: $dType")
            }
        }

        private fun qTypeFromMinMaxList(minMaxList: List<MinMaxOpenEnded>, mlAxis: Int, bits: Int): QData{
            // The max level of each range is its max. The list counts as signed if any minimum is
            // negative: [(0, 1), (-2, 2)] gives signed with ml [1, 2].
            val maxLevels =  minMaxList.map { it.max }
            val signed = minMaxList.isSigned()
            return QData(
                QtypeSignedness.of(signed),
                maxLevels,
                mlAxis,
                bits
            )
        }
    }
}

/**
 * The sign is taken from the first range only. A quantized type with no ranges throws
 * NoSuchElementException from first().
 */
fun Dtype.signedness(): QtypeSignedness = when (this) {
  is Dfloat -> QtypeFloat
  else -> minMaxList().first().signedness()
}

/**
 * This builds the range for one max level. A signed level of 3 gives (-3, 3); an unsigned one
 * gives (0, 3).
 */
fun mlThreshold(ml: Float, sign: QtypeSignedness) = when (sign) {
  QtypeFloat -> ErrorCode.GeneralError.fail("unsupported threshold with QtypeFloat")
  QtypeSigned -> MinMaxOpenEnded(-ml, ml)
  QtypeUnsigned -> MinMaxOpenEnded(0f, ml)
}

/**
 * The max is kept and only the min is rebuilt. Unlike mlThreshold, a float sign does not fail
 * here; it falls through to the unsigned range.
 */
fun MinMaxOpenEnded.adjustSign(sign: QtypeSignedness) = when (sign) {
  QtypeSigned -> MinMaxOpenEnded(-max, max)
  else -> MinMaxOpenEnded(0f, max)
}

fun List<MinMaxOpenEnded>.adjustSign(sign: QtypeSignedness) = map { it.adjustSign(sign) }

fun List<Float>.mlThreshold(sign: QtypeSignedness) = map { mlThreshold(it, sign) }


/**
 * This builds a compact label. A signed 8-bit per-tensor type with ml 4.0 gives "S8/4.0". Per-axis
 * and per-element types append the axis in parentheses, Lut types append "(Lut)" with the table
 * bit width, and Dfloat gives "Unquantized".
 */
fun Xtype.short(): String {
  val sgn = when (sign) {
    QtypeSigned -> "S"
    QtypeUnsigned -> "U"
    QtypeFloat -> ""
  }
  // The base label is built before the variant is checked, even for Dfloat, whose ml0 then returns
  // MAX_ML.
  val base = sgn + nbits + "/" + ml0()
  return when (uniDtype) {
    is Dfloat -> "Unquantized"
    is QtypePerTensor -> base
    is QtypePerAxis, is QtypePerElement -> base + "(" + mlAxis + ")"
    is LutPerTensor, is LutPerAxis -> base + "(Lut)"
    else -> ErrorCode.GeneralError.fail("unknown Dtype ${this::class.simpleName}")
  }
}

fun Dtype.short(): String = Xtype(this).short()

/**
 * This returns true if any range is negative, so one negative range makes the whole list signed.
 */
fun List<MinMaxOpenEnded>.isSigned() = any { it.min < 0f }

fun MinMaxOpenEnded.signedness() = if (min < 0f) QtypeSigned else QtypeUnsigned

/**
 * This goes through Dtype.signedness, which looks only at the first range, unlike the list form of
 * isSigned, which looks at every range.
 */
fun Qtype.isSigned() = signedness() == QtypeSigned

fun Dtype.minMaxList(): List<MinMaxOpenEnded> = when (this) {
  is Dfloat -> emptyList()
  is QtypePerTensor -> listOf(minMax)
  is QtypePerAxis -> minMaxes
  is QtypePerElement -> minMaxes
  is LutPerTensor -> listOf(minMax)
  is LutPerAxis -> minMaxes
  else -> ErrorCode.GeneralError.fail("unknown Dtype ${this::class.simpleName}")
}

fun Dtype.withMinMax(newMl: List<MinMaxOpenEnded>): Dtype {
  // The new list must have the same length as the current one, so this cannot switch between
  // per-tensor and per-axis. Dfloat has no ranges, so only an empty list passes the size check,
  // and then it fails in the branch below.
  newMl.size.shouldEqual(minMaxList().size).orFail { "size of new min-max list" }
  return when (this) {
    is QtypePerTensor -> QtypePerTensor(valueNBits, newMl.first())
    is QtypePerAxis -> QtypePerAxis(valueNBits, axis, newMl)
    is QtypePerElement -> QtypePerElement(valueNBits, newMl)
    is LutPerTensor -> LutPerTensor(valueNBits, table, tableNBits, newMl.first(), normalizedMin, normalizedMax)
    is LutPerAxis -> LutPerAxis(valueNBits, table, tableNBits, axis, newMl, normalizedMin, normalizedMax)
    is Dfloat -> ErrorCode.GeneralError.fail("can't change ML for DFloat}")
    else -> ErrorCode.GeneralError.fail("unknown Dtype ${this::class.simpleName}")
  }
}

/**
 * The new ranges keep the type's current signedness. Per-tensor types given more than one value
 * become per-axis at axis -1, so QtypePerTensor(8, (0, 1)) with [0.5, 2] gives QtypePerAxis(8, -1,
 * [(0, 0.5), (0, 2)]). Dfloat reports a float sign, which mlThreshold rejects, so it is made
 * signed explicitly. An empty list leaves Dfloat unchanged.
 */
fun Dtype.withMl(newMl: List<Float>): Dtype = when (this) {
  is QtypePerTensor ->
    if (newMl.size == 1)
      QtypePerTensor(valueNBits, mlThreshold(newMl.first(), signedness()))
    else
      QtypePerAxis(valueNBits, -1, newMl.mlThreshold(signedness()))
  is QtypePerAxis -> QtypePerAxis(valueNBits, axis, newMl.mlThreshold(signedness()))
  is QtypePerElement -> QtypePerElement(valueNBits, newMl.mlThreshold(signedness()))
  is LutPerTensor ->
    if (newMl.size == 1)
      LutPerTensor(valueNBits, table, tableNBits, mlThreshold(newMl.first(), signedness()), normalizedMin, normalizedMax)
    else
      LutPerAxis(valueNBits, table, tableNBits, -1, newMl.mlThreshold(signedness()), normalizedMin, normalizedMax)
  is LutPerAxis -> LutPerAxis(valueNBits, table, tableNBits, axis, newMl.mlThreshold(signedness()), normalizedMin, normalizedMax)
  is Dfloat ->
    if (newMl.isEmpty())
      this
    else if (newMl.size == 1)
      QtypePerTensor(valueNBits, mlThreshold(newMl.first(), QtypeSigned))
    else
      QtypePerAxis(valueNBits, -1, newMl.mlThreshold(QtypeSigned))
  else -> ErrorCode.GeneralError.fail("unknown Dtype ${this::class.simpleName}")
}

/**
 * Lut accepts only its current tableNBits and then returns itself. This matches Xtype.nbits
 * holding tableNBits for Lut types.
 */
fun Dtype.withNBits(nbits: Int): Dtype = when (this) {
  is QtypePerTensor -> QtypePerTensor(nbits, minMax)
  is QtypePerAxis -> QtypePerAxis(nbits, axis, minMaxes)
  is QtypePerElement -> QtypePerElement(nbits, minMaxes)
  is Lut ->
    if (tableNBits != nbits)
      ErrorCode.GeneralError.fail("Can't change tableNBits for Lut")
    else
      this
  is Dfloat -> Dfloat(nbits)
  else -> ErrorCode.GeneralError.fail("unknown Dtype ${this::class.simpleName}")
}

/**
 * Only the per-axis variants store an axis. Every other variant is returned as is, with no error.
 */
fun Dtype.withMlAxis(newMlAxis: Int): Dtype = when (this) {
  is QtypePerTensor -> this
  is QtypePerAxis -> QtypePerAxis(valueNBits, newMlAxis, minMaxes)
  is QtypePerElement -> this
  is LutPerTensor -> this
  is LutPerAxis -> LutPerAxis(valueNBits, table, tableNBits, newMlAxis, minMaxes, normalizedMin, normalizedMax)
  is Dfloat -> this
  else -> ErrorCode.GeneralError.fail("unknown Dtype ${this::class.simpleName}")
}

/**
 * Dfloat is returned unchanged whatever sign is asked for. Quantized variants keep each max and
 * rebuild each min through adjustSign.
 */
fun Dtype.withSignedness(sign: QtypeSignedness): Dtype = when (this) {
  is QtypePerTensor -> QtypePerTensor(valueNBits = valueNBits, minMax = minMax.adjustSign(sign))
  is QtypePerAxis -> QtypePerAxis(valueNBits = valueNBits, axis = axis, minMaxes = minMaxes.adjustSign(sign))
  is QtypePerElement -> QtypePerElement(valueNBits = valueNBits, minMaxes = minMaxes.adjustSign(sign))
  is Lut -> ErrorCode.GeneralError.fail("Can't change sign for Lut")
  is Dfloat -> this
  else -> ErrorCode.GeneralError.fail("unknown Dtype ${this::class.simpleName}")
}

// check if shape matches quantization parameters
fun Dtype.matchesShape(shape: Shape): Boolean = when (this) {
  is QtypePerAxis -> if (axis < 0)
    // A negative axis counts from the end: axis -1 with rank 4 checks elements[3]. A non-negative
    // axis must lie below the rank. Per-element types need one range per element. Every other
    // variant always matches.
    minMaxes.size == shape.elements[axis + shape.rank]
  else
    axis in 0 until shape.rank && minMaxes.size == shape.elements[axis]
  is QtypePerElement -> minMaxes.size == shape.product()
  else -> true
}
