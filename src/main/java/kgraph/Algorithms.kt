package kgraph

import java.util.ArrayDeque
import java.util.IdentityHashMap
import kgraph.IdentitySet.Companion.toIdentitySet

/**
 * Shared by both failure paths of the topological sort: a negative in-degree, and leftovers with
 * no source left to start from.
 */
private const val TOPOLOGICAL_SORT_FAILED_CYCLIC = "Topological sort - graph is cyclic or has dangling nodes"

/** Split the nodes of this graph by connectedness. */
fun <N : Any, G: Graph<N, *, G, *>> G.connectivitySets(): List<Set<N>> {
    val res = ArrayList<Set<N>>()
    // Working copy, so marking nodes visited never changes the graph's own node collection. An
    // empty graph yields an empty list.
    val notVisited = nodes.toMutableSet()
    while (notVisited.isNotEmpty()) {
        val current = mutableSetOf(notVisited.first())
        expandConnectivitySet(current, notVisited)
        res.add(current)
    }
    return res
}

private fun <N : Any, G: Graph<N, *, *, *>>
G.expandConnectivitySet(
    set: MutableSet<N>,
    notVisited: MutableSet<N>
) {
    // Widens the set by breadth over incoming and outgoing edges together, so direction is
    // ignored. It stops after a round that visits no new node.
    var nextToCheck: Set<N> = set.toSet()
    val newNeighbours = LinkedHashSet<N>()

    do {
        newNeighbours.clear()
        for (node in nextToCheck) {
            if (notVisited.contains(node)) {
                notVisited.remove(node)
                set.add(node)
                newNeighbours.addAll(inNodes(node))
                newNeighbours.addAll(outNodes(node))
            }
        }
        nextToCheck = newNeighbours.toSet()
    }
    while (newNeighbours.isNotEmpty())
}

/**
 * Provide a topological order of the given nodes, assuming that those nodes are used by the also given edges
 */
fun <N : Any, E: Edge<N, *>> topologicalOrder(nodes: Collection<N>, edges: Collection<E>): List<N> {
    // map the 'From' nodes to a list of available edges for quick access.
    val edgesOut: Map<N, MutableList<E>> = edges.groupByTo(IdentityHashMap()) { it.from }
    // map the 'To' nodes to a list of available edges for quick access
    val edgesIn: Map<N, MutableList<E>> = edges.groupByTo(IdentityHashMap()) { it.to }
    // filter for source nodes
    val sources = nodes.filter { edgesIn[it]?.isEmpty() ?: true }
    // Edges are grouped by node identity, not equals, so edge endpoints must be the very instances
    // in nodes. A node with no incoming edge is a source.
    return topologicalOrder(nodes, sources, { n -> edgesIn[n]?.size ?: 0}, {n -> edgesOut[n]?.map{ it.to} ?: emptyList()} )
}

// private version of the topologicalOrder() search function.
private fun <N : Any>
topologicalOrder(
    nodes: Collection<N>,
    sources: Collection<N>,
    inDegreeFunc: (N) -> Int,
    outNodes: (N) -> Collection<N>,
): List<N> {
    // associate the nodes with an index, so that we can rely on a mapping of index -> degree
    val currentIndices: Map<N, Int> = nodes.withIndex().associateTo(IdentityHashMap()) { (index, n) -> n to index }
    // in-degrees of the nodes, by node index
    val inDegree = nodes.map { MutableInteger(inDegreeFunc(it)) }
    val ordered = ArrayList<N>()
    val queue = ArrayDeque<N>()
    queue.addAll(sources)
    while (queue.isNotEmpty()) {
        val node = queue.removeFirst()
        ordered.add(node)

        for (next in outNodes(node)) {
            // Every edge target must appear in nodes, otherwise this throws NullPointerException.
            val index = currentIndices[next]!!
            val newDegree = inDegree[index].decrease()
            if (newDegree == 0)
                queue.addLast(next)
            else if (newDegree < 0) {
                throw KGraphException(GraphAlgorithmFailure, TOPOLOGICAL_SORT_FAILED_CYCLIC)
            }
        }
    }

    // Leftovers are ordered again with their full in-degrees. Their order is placed before the
    // nodes already ordered.
    if (ordered.size < nodes.size) {
        // the graph probably has cyclic or dangling elements. Try to order the leftover elements and concatenate the already resolved ones.
        val done = ordered.toIdentitySet()
        val leftOverNodes: List<N> = nodes.filter { !done.contains(it) }
        val leftOverSources: List<N> = sources.filter { !done.contains(it) }
        // With no unused source left, the rest cannot be ordered.
        if (leftOverSources.isEmpty())
            throw KGraphException(GraphAlgorithmFailure, TOPOLOGICAL_SORT_FAILED_CYCLIC)
        val leftOverOrdered = topologicalOrder(leftOverNodes, leftOverSources, inDegreeFunc, outNodes)
        return leftOverOrdered + ordered
    }
    return ordered.toList()
}
