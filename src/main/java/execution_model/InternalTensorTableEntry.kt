package execution_model

import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.TensorDesc

import obvelia.common.FeSerializationInfo

/**
 * A tensor between the inner layers of a fused layer. It holds no memory of its own, so it has no
 * address or size, and adjusting moves nothing.
 */
class InternalTensorTableEntry(
    id: TensorId,
    val tensorDesc: TensorDesc,
    dataFormat: DataFormat
) : AbstractRuntimeTensorTableEntry(
    id,
    tensorDesc,
    FeSerializationInfo.empty,
    ConstTensorTableEntry.NO_ADDRESS,
    ConstTensorTableEntry.NO_SIZE,
    ConstTensorTableEntry.NO_ADDRESS,
    ConstTensorTableEntry.NO_SIZE,
    dataFormat
) {
    override fun adjust(staticMemoryShiftDown: DataAddress, runtimeMemoryShiftDown: DataSize): TensorTableEntry = this
}
