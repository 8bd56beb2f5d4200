package kgraph

/**
 * Identifies a value stored for a whole graph.
 */
interface GraphProperty<T> : PropertyIdentifier<T>
