@file:JvmName("ExtendedPropertiesKt")

package obvelia

import kotlinx.serialization.json.Json

import uni.model.model.EncodedMetaProperty
import uni.model.model.Property
import uni.model.model.uni.layer.UniLayer

import obvelia.common.Utils

val ppJson = Json { prettyPrint = true }

fun <T, L : UniLayer> Map<String, Any?>.without(prop: Property<T,L>): Map<String, Any?> {
    // Works on a copy, so the receiver map is left unchanged; an absent key is a no-op.
    val map = this.toMutableMap()
    map.remove(prop.name)
    return map
}

fun <T> EncodedMetaProperty<T, *, *>.toMap(value: T?): Map<String, Any?> {
    // A null value stays null instead of being encoded.
    return Utils.noNullValues(name to value?.let { propertyEncoder.encode(it) })
}
