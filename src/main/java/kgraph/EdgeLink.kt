/*
 * Identifies one end of an edge as a node plus an integer index, with equality, hashing and
 * ordering all based on node identity rather than the node's own equals.
 */
package kgraph

import java.util.Objects

/**
 * Base class for in/out edges to/from a given node
 */
abstract class EdgeLink<out N>(val node: N, val index: Int) : Comparable<EdgeLink<@UnsafeVariance N>> {

  override fun equals(other : Any?) = this === other || other is EdgeLink<*> && other.javaClass == javaClass
      && node === other.node && index == other.index

  override fun hashCode() = Objects.hash(index, System.identityHashCode(node))

  override fun toString() = "$node.$index"

  override fun compareTo(other: EdgeLink<@UnsafeVariance N>) =
      compareValuesBy(this, other, EdgeLink<*>::index, { System.identityHashCode(it.node) })

  companion object {
    // Collects the distinct index values of the links.
    fun List<EdgeLink<*>>.indices() = map { it.index }.toSet()
  }
}
