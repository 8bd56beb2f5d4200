@file:JvmName("GraphSpecificsKt")

package kgraph

/**
 * Enum equality is exact, so only a stored ALLOW counts.
 */
fun GraphSpecifics<*>.allows(prop: SpecProperty<GraphStateLenience, *>): Boolean =
  getAttribute(prop) == GraphStateLenience.ALLOW

fun GraphSpecifics<*>.rejects(prop: SpecProperty<GraphStateLenience, *>): Boolean =
  getAttribute(prop) == GraphStateLenience.REJECT
