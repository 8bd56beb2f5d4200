/*
 * Serializable record of a quantization setting whose string form is its JSON encoding.
 */
package obvelia.common

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
internal data class QData(
    val sign: QtypeSignedness,
    val ml: List<Float>,
    val mlAxis: Int,
    val nbits: Int
) {
    override fun toString(): String {
        return Json.encodeToString(this)
    }
}
