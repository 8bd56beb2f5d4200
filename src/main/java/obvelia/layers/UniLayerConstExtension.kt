/*
 * Converts a constant layer to a ConstTensor whose data is the float data as doubles. Its second
 * argument is the table of a Lut dtype, otherwise the stored recurrent value, which may be null.
 */
package obvelia.layers

import execution_model.ConstTensor
import uni.model.model.accuracy.Lut
import uni.model.model.uni.layer.UniLayerConst
import obvelia.ExtendedProperties.theRecurrentValue

object UniLayerConstExtension {
    fun UniLayerConst.toTensor(): ConstTensor {
        return ConstTensor(this.floatData.map { it.toDouble() }.toDoubleArray(), when(val dtype = this.dtype) {
            is Lut -> dtype.table.map { it.toDouble() }.toDoubleArray()
            else -> this.recurrentValue()
        })
    }

    fun UniLayerConst.recurrentValue(): DoubleArray? {
        return theRecurrentValue.valueFrom(this)
    }
}
