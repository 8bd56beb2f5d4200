/*
 * Serializable record of one cut: its layer cut id, index, size and set of layer outs.
 */
package obvelia.common.allocation

import kotlinx.serialization.Serializable

@Serializable
data class CutData(
    @JvmField val layerCutId: String,
    @JvmField val cutIndex: Int,
    @JvmField val cutSize: Int,
    @JvmField val layerOuts: Set<CutLayerOut>
)
