/*
 * Maps each node to its position in graph.nodes, with nodes compared by object identity rather
 * than equals.
 */
package kgraph

import java.util.IdentityHashMap

class NodeIndicesProperty<N, G: Graph<N, *, G, *>>
    : CalculatedProperty<Map<N, Int>, G>, Property<Map<N, Int>>("Levels"){

    override fun calc(graph: G): IdentityHashMap<N, Int> = graph.nodes.withIndex()
        .associateTo (IdentityHashMap()) { it.value to it.index }

}
