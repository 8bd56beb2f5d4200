/*
 * Two-valued switch saying whether a graph state is allowed or rejected.
 */
package kgraph

enum class GraphStateLenience {
  ALLOW,
  REJECT,
}
