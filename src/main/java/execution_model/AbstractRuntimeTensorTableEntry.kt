/*
 * Adds a dynamic memory address and size to a tensor table entry, next to the static address and
 * size that go to the base class. Equality and hashing combine the base class result with the two
 * dynamic fields. Entries that differ only in dynamic memory are therefore unequal and usually
 * hash differently.
 */
package execution_model

import java.util.Objects

import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.TensorDesc

import obvelia.common.FeSerializationInfo

abstract class AbstractRuntimeTensorTableEntry(
    id: TensorId,
    tensorDesc: TensorDesc,
    serializationInfo: FeSerializationInfo,
    override val dynamicMemoryAddress: DataAddress,
    override val dynamicMemorySize: DataSize,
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
),
    RuntimeTensorTableEntryLike {

    /**
     * Checks base equality first, then requires the other object to be a runtime entry whose
     * dynamic address and size both match.
     */
    override fun equals(other: Any?): Boolean =
        super.equals(other) &&
                other is AbstractRuntimeTensorTableEntry &&
                dynamicMemoryAddress == other.dynamicMemoryAddress &&
                dynamicMemorySize == other.dynamicMemorySize

    override fun hashCode(): Int = Objects.hash(
        super.hashCode(),
        dynamicMemoryAddress,
        dynamicMemorySize
    )
}
