/*
 * Exercises the graph library through NnGraph: building with validators, edge queries, topological
 * ordering, connectivity, calculated-property caching and edge removal on a MutableGraph. Most
 * tests build through g, which adds nodes and edges to an empty builder and then builds with the
 * given GraphSpecifics. The string constants are joined so they match the exact exception text.
 * The top-level calls counter is state shared by CntProp and the caching test, so that test resets
 * it before use.
 */
package kgraph

import graph.NnEdge
import graph.NnGraph
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import sdsplogger.ErrorCodeException
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerRelu

/**
 * Counts calc runs across every CntProp and the anonymous property in the caching test; being
 * top-level, it keeps its value between tests.
 */
private var calls = 0

/**
 * calc returns the counter after incrementing it, so each returned value shows how many
 * computations have run so far.
 */
private class CntProp : Property<Int>("cnt"), CalculatedProperty<Int, NnGraph> {
    override fun calc(graph: NnGraph) = ++calls
}

class GraphTest {
    private val a = UniLayerRelu("a")
    private val b = UniLayerRelu("b")
    private val c = UniLayerRelu("c")
    private val d = UniLayerRelu("d")
    private val m = UniLayerRelu("m")
    private fun e(f: UniLayer, i: Int, t: UniLayer, j: Int) = NnEdge(f, i, t, j)
    /**
     * With the default GraphSpecifics(), a misordered graph still throws in topologicalOrderRules,
     * so default building checks topological order.
     */
    private fun g(n: List<UniLayer>, es: List<NnEdge> = listOf(), s: GraphSpecifics<NnGraph> = GraphSpecifics()) =
        NnGraph.emptyBuilder().addNodes(n).addEdges(es).build(s)

    private val conn = ConnectedGraphValidator<UniLayer, NnGraph>()
    private val uniq = UniquenessValidator<UniLayer, NnGraph, String>("name") { it.name }
    private val disc = "BaseGraph has disconnected nodes. The graph should be connected."
    /**
     * Both nodes named a are listed, each printed as Relu(a).
     */
    private val dup = "a is not unique. Appears in Relu(a), Relu(a)"
    private val gve = "BaseGraph validation failure: "

    @Test
    fun j4BuildValidateAndQuery() {
        // a and b feed m on ports 1 and 0; m feeds c from port 1 and d from port 0
        val graph = g(listOf(a, b, m, c, d), listOf(e(a, 0, m, 1), e(m, 1, c, 0), e(b, 0, m, 0), e(m, 0, d, 0)),
            GraphSpecifics(true, true, setOf(conn, uniq, TopologyOrderValidator())))
        assertTrue(graph.validationErrors().isEmpty())
        // The result (b, a) follows m's target ports 0 then 1, not the order in which the edges
        // were added; outEdges below likewise gives d (from port 0) before c (from port 1).
        assertEquals(listOf(b, a), graph.inEdges(m).map { it.from })
        assertEquals(listOf(d, c), graph.outEdges(m).map { it.to })
        assertEquals(setOf(a, b), graph.getOrCompute(SourcesProperty()))
        assertEquals(setOf(c, d), graph.getOrCompute(SinksProperty()))
        // Indices follow the node list as given, from a at 0 to d at 4.
        assertEquals<Map<UniLayer, Int>>(mapOf(a to 0, b to 1, m to 2, c to 3, d to 4), graph.nodeIndices())
        val ex = assertFailsWith<KGraphException> {
            // Two distinct layers share the name a, so with uniq active the build throws and the
            // message holds only the uniqueness failure.
            g(listOf(a, UniLayerRelu("a")), s = GraphSpecifics(true, true, setOf(uniq)))
        }
        assertEquals(gve + dup, ex.message)
    }

    @Test
    fun validatorFlagsDecideThrowBreakOrCollect() {
        val n = listOf(a, UniLayerRelu("a"))
        val vs = setOf<Validator<NnGraph>>(conn, uniq)
        // The two nodes have no edge between them, so both validators fail. With both flags true
        // the build throws at the first failure (conn comes first in the set), so only the
        // connectivity message appears.
        assertEquals(gve + disc, assertFailsWith<KGraphException> { g(n, s = GraphSpecifics(true, true, vs)) }.message)
        // With the first flag true and the second false, every validator runs and their messages
        // are joined by a newline before the throw.
        assertEquals(gve + disc + "\n" + dup,
            assertFailsWith<KGraphException> { g(n, s = GraphSpecifics(true, false, vs)) }.message)
        // With the first flag false nothing is thrown and the errors stay on the graph; the second
        // flag true still stops after the first failure.
        assertEquals(listOf(disc), g(n, s = GraphSpecifics(false, true, vs)).validationErrors().map { it.details })
        val all = g(n, s = GraphSpecifics(false, false, vs))
        assertTrue(all.problems.hasErrors())
        assertEquals(listOf(disc, dup), all.validationErrors().map { it.details })
        // without removes the validator registered under "connectedGraph", leaving only the
        // uniqueness check.
        assertEquals(listOf(dup), g(n, s = GraphSpecifics(conn, uniq).without("connectedGraph"))
            .validationErrors().map { it.details })
        // direction does not matter for connectedness
        assertTrue(g(listOf(a, c, b), listOf(e(a, 0, b, 0), e(c, 0, b, 1)), GraphSpecifics(conn)).validationErrors().isEmpty())
    }

    @Test
    fun topologicalOrderRules() {
        val msg = "BaseGraph validation failure: graph is not topologically ordered"
        // b is listed before a although a feeds b; a self-loop on the next line fails the same
        // check.
        assertEquals(msg, assertFailsWith<KGraphException> { g(listOf(b, a), listOf(e(a, 0, b, 0))) }.message)
        assertEquals(msg, assertFailsWith<KGraphException> { g(listOf(a), listOf(e(a, 0, a, 0))) }.message)
        // d has no edges and stays at the front; the chain a→b→c is reordered so that each source
        // precedes its target.
        assertEquals(listOf(d, a, b, c), topologicalOrder(listOf(c, d, b, a), listOf(e(b, 0, c, 0), e(a, 0, b, 0))))
        val cyc = assertFailsWith<KGraphException> {
            topologicalOrder(listOf(a, b, c), listOf(e(a, 0, b, 0), e(b, 0, c, 0), e(c, 0, b, 1)))
        }
        assertEquals("BaseGraph algorithm failure: Topological sort - graph is cyclic or has dangling nodes", cyc.message)
        // msg carries the failure code separately from the message text.
        assertEquals(GraphAlgorithmFailure, cyc.msg)
        // equal but distinct nodes are ordered apart
        val (x, y) = List(2) { StringBuilder("x").toString() }
        val xs = topologicalOrder(listOf(y, "s", x), listOf(SimpleEdge("s", x), SimpleEdge(x, y)))
        assertTrue(xs[1] === x && xs[2] === y)
    }

    @Test
    fun rejectIsReadBackByRejects() {
        // The property defaults to ALLOW; reject marks it rejected, and calling allow on that spec
        // turns it back to allowed.
        val prop = SpecProperty<GraphStateLenience, NnGraph>("lenience", GraphStateLenience.ALLOW)
        val spec = GraphSpecifics<NnGraph>().reject(prop)
        assertTrue(spec.rejects(prop))
        assertTrue(spec.allow(prop).allows(prop))
    }

    @Test
    fun connectivitySetsSplitByConnectedness() {
        // a, b and c join through b regardless of edge direction, and d with m forms a second set;
        // sets come out in the order their first node appears.
        val graph = g(listOf(a, c, b, d, m), listOf(e(a, 0, b, 0), e(c, 0, b, 1), e(d, 0, m, 0)))
        assertEquals(listOf(setOf(a, b, c), setOf(d, m)), graph.connectivitySets())
        assertEquals(listOf(), g(listOf()).connectivitySets())
    }

    @Test
    fun calculatedPropertyCachedUnderEqualKey() {
        calls = 0
        val graph = g(listOf(a))
        // A second CntProp instance counts as the same key, so the cached 1 is returned and calc
        // runs only once.
        assertEquals(1, graph.getOrCompute(CntProp()))
        assertEquals(1, graph.getOrCompute(CntProp()))
        assertEquals(1, calls)
        // An anonymous subclass with the same name "cnt" is not the same key, so calc runs again
        // and returns 2.
        val other = object : Property<Int>("cnt"), CalculatedProperty<Int, NnGraph> {
            override fun calc(graph: NnGraph) = ++calls
        }
        assertEquals(2, graph.getOrCompute(other))
    }

    @Test
    fun mutableGraphRemovesOnlyHeldEdges() {
        val mg = MutableGraph(listOf(a, b, c), listOf(e(a, 0, b, 0), e(b, 0, c, 0)))
        // Removal updates both per-node edge maps: b's incoming set becomes empty while its
        // outgoing edge to c stays.
        mg.removeEdge(e(a, 0, b, 0))
        assertEquals(setOf(), mg.inEdges.getValue(b))
        assertEquals(setOf(e(b, 0, c, 0)), mg.outEdges.getValue(b))
        // Removing an edge a second time throws, and so does removing an edge that was never held
        // (b port 1 to c).
        val ex = assertFailsWith<ErrorCodeException> { mg.removeEdge(e(a, 0, b, 0)) }
        assertTrue(ex.message!!.contains("couldn't remove edge"))
        assertFailsWith<ErrorCodeException> { mg.removeEdge(e(b, 1, c, 0)) }
    }
}
