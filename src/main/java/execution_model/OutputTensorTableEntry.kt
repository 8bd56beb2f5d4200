/*
 * An output tensor's table entry that can rebase its static and dynamic memory addresses downward
 * and keep every other field unchanged.
 */
package execution_model

import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.TensorDesc

import obvelia.common.FeSerializationInfo

class OutputTensorTableEntry(
    id: TensorId,
    val tensorDesc: TensorDesc,
    serializationInfo: FeSerializationInfo,
    dynamicMemoryAddress: Int,
    dynamicMemorySize: Int,
    staticMemoryAddress: Int,
    staticMemorySize: Int,
    dataFormat: DataFormat
) : AbstractRuntimeTensorTableEntry(
    id,
    tensorDesc,
    serializationInfo,
    dynamicMemoryAddress,
    dynamicMemorySize,
    staticMemoryAddress,
    staticMemorySize,
    dataFormat
) {
    /**
     * Replaces only the two addresses; id, descriptor, serialization info, sizes and format come
     * from this entry.
     */
    fun copy(staticMemoryAddress: Int, dynamicMemoryAddress: Int) = OutputTensorTableEntry(
        id,
        tensorDesc,
        serializationInfo,
        dynamicMemoryAddress,
        dynamicMemorySize,
        staticMemoryAddress,
        staticMemorySize,
        dataFormat
    )

    /**
     * Each address drops by its own shift, e.g. a static address of 4096 shifted by 1024 becomes
     * 3072; sizes stay unchanged.
     */
    override fun adjust(
        staticMemoryShiftDown: Int,
        runtimeMemoryShiftDown: Int
    ): TensorTableEntry {
        val correctedStaticAddress = staticMemoryAddress - staticMemoryShiftDown

        return copy(
            staticMemoryAddress = correctedStaticAddress,
            dynamicMemoryAddress = dynamicMemoryAddress - runtimeMemoryShiftDown
        )
    }
}
