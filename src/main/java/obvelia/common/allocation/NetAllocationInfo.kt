/*
 * Serializable value holding memory, two lower bounds, runtime and coefficient start addresses,
 * and coefficient size; JvmField exposes them as plain fields.
 */
package obvelia.common.allocation

import kotlinx.serialization.Serializable

@Serializable
data class NetAllocationInfo(
    @JvmField val memory: Int,
    @JvmField val lowerFlnBound: Int,
    @JvmField val lowerCutBound: Int,
    @JvmField val runtimeStartAddress: Int,
    @JvmField val coefficientsStartAddress: Int,
    @JvmField val coefficientsSize: Int,
)
