package obvelia.common.allocation

import kotlinx.serialization.Serializable

/**
 * The allocation data of one layer of a net, by the layer's name.
 */
@Serializable
data class AllocationData(
    @JvmField val layerName: String,
    @JvmField val allocation: AllocationDataPerLayer,
)
