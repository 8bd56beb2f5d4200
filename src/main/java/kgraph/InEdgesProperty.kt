/*
 * Computes each node's incoming edges, grouping all edges by target and caching the result on
 * every node in one pass.
 */
package kgraph

class InEdgesProperty<N, E : Edge<N, E>, G : Graph<N, E, G, *>>
  :
  Property<List<E>>("InEdges"),
  CalculatedNodeProperty<List<E>, N, G> {
  override fun calc(graph: G, node: N): List<E> {
    val edgesTo = graph.edges
      .groupByTo(mutableMapOf()) { it.to }
    graph.nodes.forEach {
      // A node that no edge points to gets an empty list.
      val sorted = edgesTo[it]?.sortedBy { it.sorterOut() }.orEmpty()
      graph.setNodeValue(it, this, sorted)
    }
    return graph.getNodeValue(node, this)!!
  }
}
