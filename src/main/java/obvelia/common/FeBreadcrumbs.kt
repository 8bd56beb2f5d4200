package obvelia.common

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The trail of layers a layer came from, kept on the layer as JSON text.
 */
@Serializable
data class FeBreadcrumbs(val crumbs: List<String>) {

    companion object : uni.model.model.PropertyEncoder<FeBreadcrumbs, String>() {
        @JvmField
        val empty = FeBreadcrumbs(listOf())

        override fun encode(value: FeBreadcrumbs): String = Json.encodeToString(serializer(), value)

        override fun decode(attrValue: String): FeBreadcrumbs = Json.decodeFromString(serializer(), attrValue)
    }
}
