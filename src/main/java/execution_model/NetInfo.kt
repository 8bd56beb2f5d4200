/*
 * Serializable record of a network's name, axis convention and id.
 */
package execution_model

import kotlinx.serialization.Serializable

@Serializable
data class NetInfo(
        val name:String,
        val axisConvention: AxisConvention,
        val networkId: String
)
