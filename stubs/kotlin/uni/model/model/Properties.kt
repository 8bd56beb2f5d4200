// Stand-in for the uni model's layer properties and builder (the outside uni.model library, which
// can't be had): only the members this project calls.
package uni.model.model

import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import uni.model.model.uni.layer.UniLayer

/** What all layers of one class share; the op is the class name less its "UniLayer" prefix. */
abstract class UniLayerProperties {
    open val op: String get() = javaClass.enclosingClass.simpleName.removePrefix("UniLayer")
    open val inputNames: List<String> = listOf("input")
    open val outputNames: List<String> = listOf("")
}

/** Turns a value into the form it is stored in, and back. */
abstract class PropertyEncoder<T, CodeType> {
    abstract fun encode(value: T): CodeType
    abstract fun decode(attrValue: CodeType): T
}

/** A named attribute of layers of kind [L]. */
abstract class Property<T, L : UniLayer>(val name: String)

/** An attribute stored as is in a layer's extended attributes, or in an attribute map. */
open class MetaProperty<T, L : UniLayer>(name: String) : Property<T, L>(name) {
    open fun valueFrom(layer: L): T? = valueFrom(layer.extendedAttr)

    @Suppress("UNCHECKED_CAST")
    open fun valueFrom(attrs: Map<String, Any?>): T? = attrs[name] as T?

    /** The attributes that hold [value], each key under [prefix]; nothing for null. */
    open fun asAnyMap(value: T?, prefix: String = ""): Map<String, Any> =
        if (value == null) emptyMap() else mapOf(prefix + name to value as Any)

    open fun set(layer: LayerBuilder<out L>, t: T) {
        layer.extendedAttr.putAll(asAnyMap(t))
    }
}

/** An attribute stored in the form its [propertyEncoder] gives. */
open class EncodedMetaProperty<T, L : UniLayer, CodeType : Any>(
    name: String,
    val propertyEncoder: PropertyEncoder<T, CodeType>,
) : MetaProperty<T, L>(name) {
    @Suppress("UNCHECKED_CAST")
    override fun valueFrom(attrs: Map<String, Any?>): T? = (attrs[name] as CodeType?)?.let { propertyEncoder.decode(it) }

    override fun asAnyMap(value: T?, prefix: String): Map<String, Any> =
        if (value == null) emptyMap() else mapOf(prefix + name to propertyEncoder.encode(value))
}

/** The attributes of a layer, to read them all or to make the layer again with other extended attributes. */
class LayerBuilder<L : UniLayer>(val layer: L) {
    val extendedAttr: MutableMap<String, Any> = layer.extendedAttr.toMutableMap()

    /** "op", then each constructor parameter of the layer's class with its value. */
    fun asMap(): Map<String, Any> {
        val properties = layer::class.memberProperties.associateBy { it.name }
        val attrs = linkedMapOf<String, Any>("op" to layer.op)
        for (parameter in layer::class.primaryConstructor!!.parameters) {
            val value = if (parameter.name == "extendedAttr") extendedAttr
            else properties[parameter.name]?.apply { isAccessible = true }?.getter?.call(layer)
            if (value != null) attrs[parameter.name!!] = value
        }
        return attrs
    }

    fun build(): UniLayer = UniLayer.nodeToUniLayer(layer.op, layer.name, asMap())
}
