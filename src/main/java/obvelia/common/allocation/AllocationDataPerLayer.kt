package obvelia.common.allocation

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Where one layer runs in the schedule and where its outputs lie in memory. Kept on the layer as
 * JSON text.
 */
@Serializable
data class AllocationDataPerLayer(
    val schedule: Int,
    val outputs: List<OutputAllocation> = listOf(),
) {
    fun schedule(): Int = schedule

    companion object : uni.model.model.PropertyEncoder<AllocationDataPerLayer, String>() {
        override fun encode(value: AllocationDataPerLayer): String = Json.encodeToString(serializer(), value)

        override fun decode(attrValue: String): AllocationDataPerLayer = Json.decodeFromString(serializer(), attrValue)
    }
}
