/*
 * Holds a per-axis layout (order plus padding before and after) and an optional SIMD axis index,
 * and converts it to and from JSON text. The companion acts as the property encoder, so encode and
 * decode both go through the default Json instance. toString gives a compact readable form.
 */
package obvelia.common

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@kotlinx.serialization.Serializable
class FeSerializationInfo(@JvmField val axisInfo: List<AxisInfo>, @JvmField val simdAxis: Int?) {

    /**
     * Empty means no axes and a SIMD axis that is absent or not positive, so the shared empty
     * value, with simdAxis 0, reports true.
     */
    val isEmpty: Boolean
        get() = axisInfo.isEmpty() && (simdAxis == null || simdAxis <= 0)


    @Serializable
    data class AxisInfo(@JvmField val order:Int, @JvmField val prePad:Int, @JvmField  val postPad:Int){
        // An unpadded axis prints as its bare order, e.g. "2"; any padding gives
        // "<prePad|order|postPad>", e.g. "<1|2|0>".
        override fun toString(): String {
            if(postPad == 0 && prePad == 0){
                return "" + order
            }else{
                return "<${prePad}|${order}|${postPad}>"
            }
        }
    }

    companion object : uni.model.model.PropertyEncoder<FeSerializationInfo, String>() {
        @JvmStatic
        fun decodeFromString(sInfo: String): FeSerializationInfo {
            return kotlinx.serialization.json.Json.decodeFromString(sInfo)
        }

        @JvmField val empty = FeSerializationInfo(listOf(), 0)
        @JvmField val emptyMap = mapOf<String, FeSerializationInfo>()

        override fun encode(value: FeSerializationInfo): String {
            return kotlinx.serialization.json.Json.encodeToString(value)
        }

        override fun decode(attrValue: String): FeSerializationInfo {
            return kotlinx.serialization.json.Json.decodeFromString(attrValue)
        }
    }

    fun encodeToString(): String {
        return kotlinx.serialization.json.Json.encodeToString(this)
    }


    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("(")
        // Example: orders 0 and 1, no padding, simdAxis 1 give "(0,1*) SimdAxis: 1".
        for(i in 0 until axisInfo.size){
            if(i > 0){
                sb.append(",")
            }
            sb.append(axisInfo[i].toString())

            // mark the SIMD axis with an asterisk
            if(this.simdAxis != null){
                if(this.simdAxis == i){
                    sb.append("*")
                }
            }
        }
        sb.append(")")
            sb.append(if(this.simdAxis == null) " - no SimdAxis" else " SimdAxis: ${this.simdAxis}")

        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FeSerializationInfo

        if (axisInfo != other.axisInfo) return false
        if (simdAxis != other.simdAxis) return false

        return true
    }

    override fun hashCode(): Int {
        var result = axisInfo.hashCode()
        // A null SIMD axis hashes like 0, while equals still tells null and 0 apart.
        result = 31 * result + (simdAxis ?: 0)
        return result
    }


}
