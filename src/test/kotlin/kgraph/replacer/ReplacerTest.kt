/*
 * Tests replacers that walk an NnGraph's nodes and swap matched parts for new subgraphs while
 * keeping the links across the boundary. ManyRep hands matching to a lambda that returns an Insert
 * or null, and OneRep maps each node to a single replacement. g builds with both flags true and no
 * validators, and chain links its nodes in sequence from port 0 to port 0. Results are compared as
 * the new node order plus the set of edges with their ports.
 */
package kgraph.replacer

import graph.NnBuilder
import graph.NnEdge
import graph.NnGraph
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.GraphSpecifics
import kgraph.KGraphException
import kgraph.KGraphReplacerException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerRelu

private typealias Ins = Insert<UniLayer, NnEdge, NnGraph>

/**
 * A null from f leaves the node unmatched; validateInsert does nothing, so only the base
 * replacer's own checks run.
 */
private class ManyRep(g: NnGraph, val f: (NnGraph, UniLayer) -> Ins?) :
    ReplacerSameApiManyToMany<UniLayer, NnEdge, NnGraph, NnBuilder>(g) {
    override fun matchAndGenerateInsert(node: UniLayer) = f(graph, node)
    override fun validateInsert(insert: Ins) {}
}

private class OneRep(g: NnGraph, val f: (UniLayer) -> UniLayer) :
    SimpleReplacerOneToOne<UniLayer, NnEdge, NnGraph, NnBuilder>(g) {
    /**
     * Returning the same node keeps it unchanged.
     */
    override fun matchNode(node: UniLayer) = f(node)
}

class ReplacerTest {
    private val p = UniLayerRelu("p")
    private val a = UniLayerRelu("a")
    private val b = UniLayerRelu("b")
    private val c = UniLayerRelu("c")
    private val q = UniLayerRelu("q")
    private val x = UniLayerRelu("x")
    private val y = UniLayerRelu("y")
    private fun e(f: UniLayer, i: Int, t: UniLayer, j: Int) = NnEdge(f, i, t, j)
    private fun g(n: List<UniLayer>, es: List<NnEdge>) =
        NnGraph.emptyBuilder().addNodes(n).addEdges(es).build(GraphSpecifics(true, true, setOf()))
    /**
     * zipWithNext gives one edge per neighbouring pair; for example, chain(p, a, b, q) yields p→a,
     * a→b and b→q.
     */
    private fun chain(vararg n: UniLayer) = g(n.toList(), n.toList().zipWithNext { f, t -> e(f, 0, t, 0) })
    /**
     * Edges become a set, so the comparison ignores their order.
     */
    private fun ManyRep.run() = replace().let { it.nodes to it.edges.toSet() }

    @Test
    fun j5ChainedImplantKeepsOutsideLinks() {
        val graph = chain(p, a, b, q)
        // chainedImplant puts x then y in a's place, links them 0 to 0, and gives x a's incoming
        // link and y a's outgoing link.
        val r = ManyRep(graph) { gr, n -> if (n === a) ImplantBuilder.chainedImplant(gr, listOf(a), listOf(x, y)) else null }
        assertEquals(listOf(p, x, y, b, q) to setOf(e(p, 0, x, 0), e(x, 0, y, 0), e(y, 0, b, 0), e(b, 0, q, 0)), r.run())
        val ports = ManyRep(graph) { gr, n ->
            if (n === a) ImplantBuilder.buildImplant(gr, listOf(a)) { x.chain(myIndex = 1); y.chain(lastIndex = 2); connectLast(3) } else null
        }
        assertEquals(listOf(p, x, y, b, q) to setOf(e(p, 0, x, 1), e(x, 2, y, 0), e(y, 3, b, 0), e(b, 0, q, 0)), ports.run())
    }

    @Test
    fun singletonInsertKeepsPorts() {
        // b takes c.1 on port 0 and p.0 on port 1; its port 1 feeds x and y
        val graph = g(listOf(p, c, b, q, x, y), listOf(e(p, 0, b, 1), e(c, 1, b, 0), e(b, 0, q, 0), e(b, 1, x, 0), e(b, 1, y, 1)))
        // a takes over every port b used: inputs on ports 0 and 1, output 0 to q, and port 1
        // fanning out to both x and y.
        val r = ManyRep(graph) { gr, n -> if (n === b) gr.singletonGraphInsert(b, a) else null }
        assertEquals(listOf(p, c, a, q, x, y) to
            setOf(e(p, 0, a, 1), e(c, 1, a, 0), e(a, 0, q, 0), e(a, 1, x, 0), e(a, 1, y, 1)), r.run())
        // The implant exposes only a.0, while b had incoming links on ports 0 and 1, so replace
        // throws.
        val bad = ManyRep(graph) { gr, n -> if (n === b) ImplantBuilder.chainedImplant(gr, listOf(b), listOf(a)) else null }
        assertEquals("BaseGraph validation failure: linksBefore was [Relu(b).0, Relu(b).1]. can't change to [Relu(a).0]",
            assertFailsWith<KGraphException> { bad.replace() }.message)
    }

    @Test
    fun replacedNodesGoWhereTopologicalOrderAllows() {
        // z feeds b from after a, so the new nodes go in b's place
        val z = UniLayerRelu("z")
        val graph = g(listOf(p, a, z, b, q), listOf(e(p, 0, a, 0), e(a, 0, b, 0), e(z, 0, b, 1), e(b, 0, q, 0)))
        // The insert covers a and b but replaces only a, so b keeps z's edge on port 1 and x lands
        // after z.
        val r = ManyRep(graph) { gr, n -> if (n === a) ImplantBuilder.buildImplant(gr, listOf(a, b)) { replaceNode(a, x) } else null }
        assertEquals(listOf(p, z, x, b, q) to setOf(e(p, 0, x, 0), e(x, 0, b, 0), e(z, 0, b, 1), e(b, 0, q, 0)), r.run())
        // b sits between a and c but is outside the insert; b needs a before it and c after it, so
        // no single position works and replace throws naming ManyRep.
        val bad = ManyRep(chain(p, a, b, c, q)) { gr, n ->
            if (n === a) ImplantBuilder.buildImplant(gr, listOf(a, c)) { replaceNode(a, x); replaceNode(c, y) } else null
        }
        assertEquals("BaseGraph Replacer Error: ManyRep: Inserting [Relu(a), Relu(c)] will violate topological order",
            assertFailsWith<KGraphReplacerException> { bad.replace() }.message)
    }

    @Test
    fun oneToOneSwapsNodesKeepingEdges() {
        // Two parallel edges with crossed ports both survive the swap to x with their port numbers
        // unchanged.
        val graph = g(listOf(a, b, c), listOf(e(a, 0, b, 1), e(a, 1, b, 0), e(b, 0, c, 0)))
        val out = OneRep(graph) { if (it === b) x else it }.replace()
        assertEquals(listOf(a, x, c), out.nodes)
        assertEquals(listOf(e(a, 0, x, 1), e(a, 1, x, 0), e(x, 0, c, 0)), out.edges)
    }

    @Test
    fun replaceAllMapsNodesEdgesAndLinks() {
        // b's port 0 feeds q and c: one link after
        val graph = g(listOf(p, a, b, q, c), listOf(e(p, 0, a, 0), e(a, 1, b, 1), e(b, 0, q, 0), e(b, 0, c, 0)))
        val sub = SubGraph(listOf(a, b), graph)
        // b.0 feeds both q and c, yet the two edges give a single startpoint.
        assertEquals(listOf(EdgeStartpoint<UniLayer>(b, 0)), sub.linksAfter)
        // The map form replaces only its keys, so b stays; the edge and the incoming link from p
        // move to x.
        val byMap = sub.replaceAll(mapOf<UniLayer, UniLayer>(a to x))
        assertEquals(listOf(x, b), byMap.nodes())
        assertEquals(listOf(e(x, 1, b, 1)), byMap.edges())
        assertEquals(listOf(EdgeEndpoint<UniLayer>(x, 0)), byMap.linksBefore)
        assertEquals(listOf(EdgeStartpoint<UniLayer>(b, 0)), byMap.linksAfter)
        // The function form returns each node unchanged unless it picks a new one, here only b.
        val byFun = sub.replaceAll { if (it === b) y else it }
        assertEquals(listOf(a, y), byFun.nodes())
        assertEquals(listOf(e(a, 1, y, 1)), byFun.edges().toList())
        assertEquals(listOf(EdgeEndpoint<UniLayer>(a, 0)), byFun.linksBefore)
        assertEquals(listOf(EdgeStartpoint<UniLayer>(y, 0)), byFun.linksAfter)
    }
}
