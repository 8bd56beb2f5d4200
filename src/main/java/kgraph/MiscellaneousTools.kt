/*
 * Small map, list and string helpers for the graph code.
 */
package kgraph

import java.util.IdentityHashMap

fun <K, V, K2> (Iterable<K>).associateToIdentityMap(valueSelector: (K) -> Pair<K2, V>): IdentityHashMap<K2, V> {
    val destination = IdentityHashMap<K2, V>()
    for (element in this) {
        val pair = valueSelector(element)
        destination[pair.first] = pair.second
    }
    return destination
}


/**
 * Stores nothing when the value is null or is the key object itself.
 */
fun <K : V, V> (MutableMap<K, V>).putIfNotSameAsKey(key: K, value: V?) {
    if (key !== value && value != null)
        put(key, value)
}

fun <K: V, V> Map<K, V>.getOrSame(k: K): V =
    getOrDefault(k, k)


/**
 * Returns one past the last character that passes test, or -1 if none does; for example, "ab12"
 * with a non-digit test gives 2.
 */
fun (String).lastIndex(test: (Char) -> Boolean): Int =
    indices.reversed().firstOrNull { test(this[it]) }?.let { it + 1 } ?: -1

/**
 * Splits trailing digits and the underscores before them from the rest, so "node_12" gives
 * ("node", 12); a string with no trailing digits, or only digits, gives (this, 0).
 */
fun (String).splitIndex(): Pair<String, Int> =
    lastIndex { it !in '0'..'9' }.takeIf { it >= 0 && it != length }?.let { numPos ->
        substring(0, substring(0, numPos).lastIndex { it != '_' }) to substring(numPos).toInt()
    } ?: this to 0


fun <K, V> MutableMap<K, V>.putOrRemove(k: K, v: V?): V? =
    if (v == null) remove(k) else put(k, v)

fun <K, V> Map<K, V>.shallowCopy(): MutableMap<K, V> =
    toMutableMap()

fun <X> (List<X>).without(indices: List<Int>): List<X> =
    if (indices.isEmpty()) this else withIndex().filter { (i, _) -> i !in indices }.map { it.value }
