/*
 * Serializable record of one tensor output: its layer, output index, and dynamic and static
 * memory.
 */
package obvelia.common.allocation

import kotlinx.serialization.Serializable

/**
 * Offset is the only nullable field.
 */
@JvmRecord
@Serializable
data class OutputAllocation(
    val tensorId: String,
    val layerName: String,
    val outputIndex: Int,
    val dynamicMemory: Int,
    val staticMemory: Int,
    val offset: Int?,
)
