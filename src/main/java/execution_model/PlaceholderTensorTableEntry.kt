/*
 * Describes where a placeholder tensor lives in static and dynamic memory, and makes relocated
 * copies when those regions shift down. Every other field is passed through unchanged to the base
 * entry.
 */
package execution_model

import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.TensorDesc
import obvelia.common.FeSerializationInfo

class PlaceholderTensorTableEntry constructor(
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
     * Builds a new entry with only the two addresses replaced. The constructor takes the dynamic
     * address before the static one, so the arguments are swapped here.
     */
    fun copy(staticMemoryAddress: Int, dynamicMemoryAddress: Int): PlaceholderTensorTableEntry {
        return PlaceholderTensorTableEntry(id, tensorDesc, serializationInfo, dynamicMemoryAddress, dynamicMemorySize, staticMemoryAddress, staticMemorySize, dataFormat)
    }

    /**
     * Subtracts each shift from its own address. For example, static 256 shifted by 64 becomes
     * 192, and sizes are kept.
     */
    override fun adjust(staticMemoryShiftDown: Int, runtimeMemoryShiftDown: Int): TensorTableEntry {
        return copy(staticMemoryAddress - staticMemoryShiftDown,
                dynamicMemoryAddress - runtimeMemoryShiftDown)
    }
}
