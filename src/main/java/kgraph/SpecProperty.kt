/*
 * Named property that looks itself up in an attribute map, falling back to its default.
 */
package kgraph

class SpecProperty<T: Any, G: Graph<*, *, *, *>>(name:String, private var default:T) : Property<T>(name) {

    fun of(attributes: Map<PropertyIdentifier<*>, Any>): T = attributes.getOrDefault(this, default) as T
}
