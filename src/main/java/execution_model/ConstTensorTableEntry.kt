/*
 * Describes a constant tensor placed only in static memory. Relocating it builds a new entry with
 * a changed static address and keeps the id, descriptor, serialization info, size and format.
 */
package execution_model

import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.TensorDesc

import obvelia.common.FeSerializationInfo

class ConstTensorTableEntry(
    id: TensorId,
    val tensorDesc: TensorDesc,
    serializationInfo: FeSerializationInfo,
    staticMemoryAddress: DataAddress,
    staticMemorySize: DataSize,
    dataFormat : DataFormat
) : TensorTableEntryImpl(
    id,
    tensorDesc,
    serializationInfo,
    staticMemoryAddress,
    staticMemorySize,
    dataFormat
) {
    companion object {
        const val NO_SIZE = 0
        const val NO_ADDRESS = -1
    }

    /**
     * Returns a new entry and leaves this one unchanged.
     */
    fun copy(newStaticMemoryAddress: DataAddress): ConstTensorTableEntry {
        return ConstTensorTableEntry(
            id,
            tensorDesc,
            serializationInfo,
            newStaticMemoryAddress,
            staticMemorySize,
            dataFormat
        )
    }

    /**
     * Subtracts the static shift and ignores runtimeMemoryShiftDown; for example, address 256
     * shifted down by 64 gives an entry at 192.
     */
    override fun adjust(staticMemoryShiftDown: DataAddress, runtimeMemoryShiftDown: DataSize): TensorTableEntry {
        val correctedStaticAddress = staticMemoryAddress - staticMemoryShiftDown
        return copy(correctedStaticAddress)
    }
}
