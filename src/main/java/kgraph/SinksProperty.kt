/*
 * Collects the nodes with no outgoing edges, keeping the iteration order of graph.nodes.
 */
package kgraph

class SinksProperty<N, E: Edge<N, E>, G:Graph<N, E, G, *>>
    : CalculatedProperty<Set<N>, G>, Property<Set<N>>("Sinks"){
    override fun calc(graph: G): Set<N> =
        graph.nodes.asSequence().filter { graph.outEdges(it).isEmpty() }.toSet()

}
