/*
 * Narrows PropertyIdentifier to a separate marker type with the same value type T.
 */
package kgraph

interface NodeProperty<T> : PropertyIdentifier<T>
