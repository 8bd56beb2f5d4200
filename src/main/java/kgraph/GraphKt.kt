@file:JvmName("GraphKt")

package kgraph

import java.util.IdentityHashMap

typealias GraphAttributes = MutableMap<PropertyIdentifier<*>, Any>

/**
 * Keyed by node identity.
 */
typealias NodeAttributes<N> = IdentityHashMap<N, MutableMap<PropertyIdentifier<*>, Any>>

/**
 * Throws a [KGraphException] of kind [GraphValidationError] with [details] unless [condition] holds.
 */
fun gRequire(condition: Boolean, details: String) {
    if (!condition) throw KGraphException(GraphValidationError, details)
}

/**
 * Like the other form, but [details] is evaluated only when [condition] fails.
 */
inline fun gRequire(condition: Boolean, details: () -> String) {
    if (!condition) throw KGraphException(GraphValidationError, details())
}
