/*
 * Wraps a mutable set so membership uses reference identity, backed by IdentityHashMap; companion
 * extensions build such sets from iterables.
 */
package kgraph

import java.util.Collections
import java.util.IdentityHashMap

// Mutable set that compares its elements by reference identity
@JvmInline
value class IdentitySet<T>(val base: MutableSet<T>) : MutableSet<T> by base {
  constructor() : this(Collections.newSetFromMap(IdentityHashMap<T, Boolean>()))

  constructor(objects: Iterable<T>) : this(
    Collections.newSetFromMap(IdentityHashMap<T, Boolean>()).apply { addAll(objects) }
  )

  companion object {
    fun <T> Iterable<T>.toIdentitySet(): IdentitySet<T> {
      return IdentitySet(this)
    }

    // Adds the block result for each element of objects, so results that are equal but distinct
    // objects stay separate entries.
    fun <X, T> Iterable<X>.toIdentitySet(objects: Iterable<X>, block: X.() -> T): IdentitySet<T> {
      val set = IdentitySet<T>()
      for (t in objects) {
        set += t.block()
      }
      return set
    }
  }
}
