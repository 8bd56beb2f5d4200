/*
 * Serializable tensor identifier made of a tag and an index, printed as "tag:index", for example
 * "conv:2".
 */
package execution_model

import kotlinx.serialization.Serializable

@Serializable
data class TensorId(@JvmField val tag: String, @JvmField val index: Int) {
    override fun toString(): String {
        return "$tag:$index"
    }

    companion object {
        @JvmField
        val empty = TensorId("", 0)
    }
}
