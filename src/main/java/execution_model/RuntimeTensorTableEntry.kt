/*
 * Runtime tensor entry that relocates the same way as the placeholder entry and adds a readable
 * string form.
 */
package execution_model

import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.TensorDesc
import obvelia.common.FeSerializationInfo

class RuntimeTensorTableEntry constructor(
        id: TensorId,
        val tensorDesc: TensorDesc,
        serializationInfo: FeSerializationInfo,
        dynamicMemoryAddress: Int,
        dynamicMemorySize: Int,
        staticMemoryAddress: Int,
        staticMemorySize: Int,
        dataFormat: DataFormat
) :
        AbstractRuntimeTensorTableEntry(id,
                tensorDesc,
                serializationInfo,
                dynamicMemoryAddress,
                dynamicMemorySize,
                staticMemoryAddress,
                staticMemorySize,
                dataFormat) {
    /**
     * Returns a fresh entry with both addresses replaced. The parameter order (static, dynamic)
     * differs from the constructor's order (dynamic, static), which this call reorders.
     */
    fun copy(staticMemoryAddress: Int, dynamicMemoryAddress: Int): RuntimeTensorTableEntry {
        return RuntimeTensorTableEntry(id, tensorDesc, serializationInfo, dynamicMemoryAddress, dynamicMemorySize, staticMemoryAddress, staticMemorySize, dataFormat)
    }

    /**
     * Shifts each address down by its own amount. For example, dynamic 1024 with a runtime shift
     * of 512 gives 512, and the static address is shifted separately.
     */
    override fun adjust(staticMemoryShiftDown: Int, runtimeMemoryShiftDown: Int): TensorTableEntry {
        return copy(staticMemoryAddress - staticMemoryShiftDown,
                dynamicMemoryAddress - runtimeMemoryShiftDown)
    }

    /**
     * Prints id, descriptor, serialization info and both address/size pairs. dataFormat is not
     * part of the text.
     */
    override fun toString(): String {
        return "RuntimeTensorTableEntry(id: $id," +
                "tensorDesc: $tensorDesc, " +
                "serializationInfo: $serializationInfo, " +
                "dynamicMemoryAddress: $dynamicMemoryAddress, " +
                "dynamicMemorySize: $dynamicMemorySize, " +
                "staticMemoryAddress: $staticMemoryAddress, " +
                "staticMemorySize: $staticMemorySize)"
    }
}
