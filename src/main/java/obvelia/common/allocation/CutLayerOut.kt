/*
 * Serializable record pairing a layer out id and its T id with a size.
 */
package obvelia.common.allocation

import kotlinx.serialization.Serializable

@Serializable
data class CutLayerOut(
    @JvmField val layerOutId: String,
    @JvmField val size: Int,
    @JvmField val layerOutTId: String,
)
