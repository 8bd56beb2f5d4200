package kgraph.replacer

import java.util.IdentityHashMap

import kgraph.BaseGraphBuilder
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.Graph
import kgraph.GraphValidationError
import kgraph.IdentitySet
import kgraph.IdentitySet.Companion.toIdentitySet
import kgraph.IndexedEdge
import kgraph.IndexedGraph
import kgraph.KGraphException
import kgraph.KGraphReplacerException
import kgraph.gRequire

/**
 * Replace one of more nodes with other nodes, while keeping API publicly intact.
 *
 * Basically:
 * * match origNode -> Insert object, if it returns non-null
 * * for topological ordering we will substitute one of the deleted nodes with a new node
 * * and finally we generate updated graph.
 *
 * Requirements:
 * * after insert, New graph should have the same set of input node-references.
 * * But also user could remove/insert the output nodes, so you should peek at who will need link, and adjust these.
 * * both orig graph new graph should have the same set of output references
 *
 * Not supported:
 * * partial matching - where some of original replaced nodes are reinserted, while some are not.
 * * insertion requiring figuring out what needs to be re-pointed - eg. if we need to reuse the same nodes for different insertions, or even for non-insertion nodes.
 * * replacing starting, ending nodes for subgraph with other starting, ending nodes
 */
abstract class ReplacerSameApiManyToMany<N, E: IndexedEdge<N, E>, G: IndexedGraph<N, E, G, B>, B: BaseGraphBuilder<N, E, G, B>>(
    val origGraph: G
) : Replacer<N, E, G> {
    protected val graph get() = current
    protected var specForOutput = origGraph.spec
    private var current: G = origGraph
    open fun maxPasses(): Int = 1

    protected fun currentNodes(): List<N> = current.nodes
    protected fun currentInEdges(node: N): List<E> = current.inEdges(node)
    protected fun currentOutEdges(node: N): List<E> = current.outEdges(node)
    protected fun makeSubGraph(vararg nodes: N): SubGraph<N, E, G> =
        SubGraph.subGraph(current, *nodes)
    protected fun makeSingletonInsert(node: N, newNode: N): Insert<N, E, G> =
        current.singletonGraphInsert(node, newNode)

    // Note that repeated results are not supported.
    abstract fun matchAndGenerateInsert(node: N): Insert<N, E, G>?

    open fun initWithNewGraph() {}
    @Throws(KGraphException::class)
    abstract fun validateInsert(insert: Insert<N, E, G>)

    override fun replace(): G {
        repeat(maxPasses()) {
            initWithNewGraph()
            val insertsResult: ReplacerResult<N, E, G, B> = performOnePass()
            if (insertsResult.needMorePasses) {
                // Passes that still need more work are built without checks. Only the final graph
                // is validated and can throw.
                current = insertsResult.builder.build(specForOutput.withNoChecks())
            } else {
                val graph = insertsResult.builder.build(specForOutput)
                if (graph.problems.hasErrors()) {
                    throw KGraphReplacerException(this::class.simpleName!!, graph,
                        graph.problems.asOneError(GraphValidationError).message!!
                    )
                }
                return graph
            }
        }
        // Reached only when every one of maxPasses() passes asked for another pass.
        throw IllegalStateException()
    }

    private fun performOnePass(): ReplacerResult<N, E, G, B> {
        var needMorePasses = false
        // Keyed by identity, so nodes that are equal but distinct are tracked separately.
        val insertsByAnyNode = IdentityHashMap<N, Insert<N, E, G>>()
        val inserts: List<Insert<N, E, G>> = current.nodes.mapNotNull { node ->
            if (insertsByAnyNode.contains(node)) {
                return@mapNotNull null
            }
            val insert = matchAndGenerateInsert(node)
                ?: return@mapNotNull null
            // TODO - partial re-matching will require analysis
            if (insert.oldNodes.any { insertsByAnyNode.contains(it) }) {
                needMorePasses = true
                return@mapNotNull null
            }
            insert.oldNodes.forEach {
                insertsByAnyNode[it] = insert
            }
            validateInsert(insert)
            insert
        }
        if (inserts.isEmpty()) {
            // With no inserts, the current graph is returned unchanged and no more passes are
            // requested.
            return ReplacerResult(current.toBuilder(), false)
        }
        // B-node-> node-of-output of A -> C link (c1 -> c2)
        val matchedLinksAfter = inserts
            .flatMap { it.matchedLinksAfter.entries }.associate { it.toPair() }
        // A-> c2 link -> links to nodes before
        val matchedLinksBefore = inserts
            .flatMap { it.matchedLinksBefore.entries }.associate { it.toPair() }
        // links are allowed to any node without restriction, except topological order
        // these will not be added or reordered for topological order
        val indices = current.nodeIndices()
        // The pivot is the old node whose index lies after every outside predecessor and before
        // every outside successor. For example, predecessors at 2 and 4 and a successor at 7 allow
        // a pivot only at index 5 or 6. Without predecessors the lower bound is -1.
        val pivots: IdentitySet<N> = inserts.map { insert ->
            val oldNodes = insert.oldNodes
            val min = allIndices(oldNodes, indices) { current.inNodes(it) }.maxOrNull() ?: -1
            val max = allIndices(oldNodes, indices) { current.outNodes(it) }.minOrNull() ?: indices.size
            oldNodes.firstOrNull {
                val idx = indices.getValue(it)
                (min + 1) <= idx && idx < max
            } ?: throw KGraphReplacerException(this, current,
                "Inserting ${oldNodes} will violate topological order"
            )
        }.toIdentitySet()
        // The pivot's slot takes the insert's new nodes, and the insert's other old nodes are
        // dropped.
        val newNodes: List<N> = current.nodes.flatMap { orig ->
            val insert = insertsByAnyNode[orig]
            insert?.let {
                if (orig in pivots) insert.toAdd.nodes() else listOf()
            } ?: listOf(orig)
        }
        val newEdges = current.edges.mapNotNull {
            // Edges inside one insert are dropped; the insert supplies its own through
            // toAdd.edges().
            if (!isInternalInSomeInsert(insertsByAnyNode, it)) {
                // Unmatched endpoints keep their original node, which must not be a replaced node.
                val from = matchedLinksAfter[it.startpoint]
                    ?: it.startpoint.apply {
                        gRequire(!insertsByAnyNode.containsKey(node)) {
                            "edge ${it} reinserted start node is deleted"
                        }
                    }
                val to = matchedLinksBefore[it.endpoint]
                    ?: it.endpoint.apply {
                        gRequire(!insertsByAnyNode.containsKey(node)) {
                            "edge ${it} reinserted start node is deleted"
                        }
                    }
                it.new(from, to)
            } else {
                null // internal insert
            }
        } + inserts.flatMap { it.toAdd.edges() }
        // TODO - should we attempt to fix topological sort?
        val result =
            current.emptyBuilder()
                .addNodes(newNodes).addEdges(newEdges)
        return ReplacerResult(result, needMorePasses)
    }

    /**
     * False when the start node belongs to no insert.
     */
    private fun isInternalInSomeInsert(insertsByAnyNode: IdentityHashMap<N, Insert<N, E, G>>, edge: E) =
        insertsByAnyNode[edge.from]?.let { it == insertsByAnyNode[edge.to] } ?: false

    private fun allIndices(
        oldNodes: List<N>,
        indices: Map<N, Int>,
        edgeLink: (N) -> Collection<N>
    ): List<Int> {
        // Neighbours that are themselves old nodes of this insert are excluded by identity.
        return oldNodes.flatMap { node ->
            edgeLink(node).filterNot { inNode -> oldNodes.any { it === inNode } }
        }.map { indices.getValue(it) }
    }
}

/**
 * This API only supports singleton subgraphs
 */
fun <N, E : IndexedEdge<N, E>, G : Graph<N, E, G, B>, B : BaseGraphBuilder<N, E, G, B>>
G.singletonGraphInsert(node: N, newNode: N) : Insert<N, E, G> {
    // The new node gets one endpoint per in-edge, ordered by toIndex, and its startpoints ordered
    // by fromIndex, with repeats dropped because several out-edges can share a fromIndex.
    val newGraph = InsertedGraph(
        listOf(newNode),
        setOf<E>(),
        inEdges(node).sortedBy { it.toIndex }.map { EdgeEndpoint(newNode, it.toIndex) },
        outEdges(node).sortedBy { it.fromIndex }.map { EdgeStartpoint(newNode, it.fromIndex) }.distinct(),
    )
    return Insert(
        SubGraph.singleton(node, this),
        newGraph
    )
}
