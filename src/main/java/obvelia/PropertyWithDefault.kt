/*
 * A metadata property that reads a missing attribute as its default and writes nothing to
 * attribute maps when the value equals that default.
 */
package obvelia

import uni.model.model.MetaProperty
import uni.model.model.uni.layer.UniLayer

class PropertyWithDefault<T : Any, L : UniLayer>(name: String, val default: T) : MetaProperty<T, L>(name) {
    override fun valueFrom(layer: L) = (layer.extendedAttr[name] ?: default) as T
    override fun asAnyMap(value: T?, prefix: String): Map<String, Any> = when (value) {
        this.default -> emptyMap()
        else -> super.asAnyMap(value, prefix)
    }
}
