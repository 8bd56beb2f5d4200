package obvelia.common

import sdsplogger.ErrorCode
import sdsplogger.orFail
import sdsplogger.shouldEqual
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
 * Signedness is read from the first min-max only. A min below zero means signed, so (-1, 3) gives
 * QtypeSigned and (0, 3) gives QtypeUnsigned.
 */
fun Dtype.signedness(): QtypeSignedness = when (this) {
  is Dfloat -> QtypeFloat
  else -> minMaxList().first().signedness()
}

/**
 * Signed thresholds are symmetric: ml 2 gives (-2, 2) when signed and (0, 2) when unsigned.
 */
fun mlThreshold(ml: Float, sign: QtypeSignedness) = when (sign) {
  QtypeFloat -> ErrorCode.GeneralError.fail("unsupported threshold with QtypeFloat")
  QtypeSigned -> MinMaxOpenEnded(-ml, ml)
  QtypeUnsigned -> MinMaxOpenEnded(0f, ml)
}

/**
 * Only max is kept. (-1, 3) becomes (-3, 3) when signed, and (0, 3) for any other sign, including
 * QtypeFloat.
 */
fun MinMaxOpenEnded.adjustSign(sign: QtypeSignedness) = when (sign) {
  QtypeSigned -> MinMaxOpenEnded(-max, max)
  else -> MinMaxOpenEnded(0f, max)
}

fun List<MinMaxOpenEnded>.adjustSign(sign: QtypeSignedness) = map { it.adjustSign(sign) }

fun List<Float>.mlThreshold(sign: QtypeSignedness) = map { mlThreshold(it, sign) }


fun Xtype.short(): String {
  val sgn = when (sign) {
    QtypeSigned -> "S"
    QtypeUnsigned -> "U"
    QtypeFloat -> ""
  }
  // For example, a signed 8-bit type gives "S8/" followed by ml0(). Float has no sign prefix.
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

fun List<MinMaxOpenEnded>.isSigned() = any { it.min < 0f }

fun MinMaxOpenEnded.signedness() = if (min < 0f) QtypeSigned else QtypeUnsigned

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
  // The new list must have the same length as the current one, so the variant and axis layout stay
  // consistent.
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

fun Dtype.withMl(newMl: List<Float>): Dtype = when (this) {
  is QtypePerTensor ->
    if (newMl.size == 1)
      // The current signedness carries over. More than one value turns per-tensor into per-axis on
      // axis -1, the last axis.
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

fun Dtype.withMlAxis(newMlAxis: Int): Dtype = when (this) {
  is QtypePerTensor -> this
  is QtypePerAxis -> QtypePerAxis(valueNBits, newMlAxis, minMaxes)
  is QtypePerElement -> this
  is LutPerTensor -> this
  is LutPerAxis -> LutPerAxis(valueNBits, table, tableNBits, newMlAxis, minMaxes, normalizedMin, normalizedMax)
  is Dfloat -> this
  else -> ErrorCode.GeneralError.fail("unknown Dtype ${this::class.simpleName}")
}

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
    // A negative axis counts from the end, so axis -1 on a rank-4 shape checks elements[3].
    minMaxes.size == shape.elements[axis + shape.rank]
  else
    axis in 0 until shape.rank && minMaxes.size == shape.elements[axis]
  is QtypePerElement -> minMaxes.size == shape.product()
  else -> true
}
