/*
 * Collects the nodes with no incoming edges, keeping the iteration order of graph.nodes.
 */
package kgraph

class SourcesProperty<N, E: Edge<N, E>, G:Graph<N, E, G, *>>
    : CalculatedProperty<Set<N>, G>, Property<Set<N>>("Sources"){
    override fun calc(graph: G): Set<N>  =
        graph.nodes.asSequence().filter { graph.inEdges(it).isEmpty() }.toSet()


}
