/*
 * Typed key marker, where T records the type of value stored under it.
 */
package kgraph

interface PropertyIdentifier<T>
