/*
 * Holds constant tensor values, plus optional recurrent values, as double arrays. It can be built
 * from a TensorData, where absent recurrent values become null.
 */
package execution_model

import altair.fln.model.TensorData

import java.util.Arrays
import java.util.Objects

/**
 * Constant tensor values, optionally with recurrent values.
 */
data class ConstTensor(@JvmField val data: DoubleArray, @JvmField val recurrentValuesOpt: DoubleArray?) {
    constructor(tensorData: TensorData) : this(tensorData.data, tensorData.recurrentValuesOpt.orElse(null))

    /**
     * Compares array contents instead of references, so two instances built from equal arrays are
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
                other is ConstTensor &&
                Arrays.equals(data, other.data) &&
                Arrays.equals(recurrentValuesOpt, other.recurrentValuesOpt)

    /**
     * Hashes contents to stay consistent with equals.
     */
    override fun hashCode(): Int = Objects.hash(data.contentHashCode(), recurrentValuesOpt.contentHashCode())

    companion object {
        val empty = ConstTensor(DoubleArray(0), null)
    }
}
