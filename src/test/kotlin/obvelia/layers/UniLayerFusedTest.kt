/*
 * Builds a small fused layer and checks several things about it. It must survive a round trip
 * through its wildcard unchanged. describe must split the layer into inner layers, per-layer
 * attributes, edges and boundary links. Output shapes and dtypes must be derived from the sink
 * links, and replaceChildren must swap nodes while keeping the wiring. The helpers fused, desc and
 * sig are also used by SydaLixTest.
 */
package obvelia.layers

import graph.NnEdge
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.replacer.InsertedGraph
import kotlin.test.*
import uni.model.model.LayerBuilder
import uni.model.model.accuracy.Dfloat
import uni.model.model.uni.layer.*

internal fun fused(): UniLayerFused {
    // The dash in "a-1" checks that the "sub(name)-" attribute prefix is split on the whole layer
    // name.
    val a = UniLayerRelu("a-1", 6f, listOf(shapeOf(1, 4)), listOf(Dfloat(32)), listOf("h"), mapOf("k" to "v"))
    val m = UniLayerMatmul("m", listOf(shapeOf(1, 3)), listOf(Dfloat(8)))
    // The arguments are the nodes, the single inner edge from a output 0 to m input 0, and the
    // links before. The fused inputs are a input 0 and m input 1, and the only link after is m
    // output 0.
    val g = InsertedGraph(listOf(a, m), listOf(NnEdge(a, 0, m, 0)),
        listOf(EdgeEndpoint(a, 0), EdgeEndpoint(m, 1)), listOf(EdgeStartpoint(m, 0)))
    // Keys of the form "sub(name)-key" are regrouped per inner layer by describe. "other" matches
    // no layer and does not appear there.
    return UniLayerFused("f", g, mapOf("sub(a-1)-qtype" to "q8", "sub(m)-x" to 1, "other" to 2))
}

/**
 * describe is flattened into plain values, so two layers can be compared with equals.
 */
internal fun desc(f: UniLayerFused) = f.describe().run {
    listOf(layers, inQtypes, edges.map { listOf(it.from, it.fromIndex, it.to, it.toIndex) },
        edgesIn.map { it.node to it.index }, edgesOut.map { it.node to it.index })
}

/**
 * subGraph is left out of the attribute map and compared through desc instead. The last entry is
 * null for layers that are not fused.
 */
internal fun sig(l: UniLayer): List<Any?> =
    listOf(l::class, LayerBuilder(l).asMap() - "subGraph", (l as? UniLayerFused)?.let(::desc))

class UniLayerFusedTest {
    @Test
    fun `fused layer comes back from its wildcard`() {
        val f = fused()
        // Two links before give exactly two inputs, and one link after gives one output.
        assertEquals(listOf(2..2, 1..1), listOf(f.validInputRange, f.validOutputRange))
        val back = UniLayerFused.convert(f.toWildcard())
        assertEquals(sig(f), sig(back))
        assertEquals(listOf(UniLayerRelu::class, UniLayerMatmul::class), back.subGraph.nodes().map { it::class })
        // Each name reads "layer:index:input name". The relu's input 0 is "input", and the
        // matmul's input 1 is "b".
        assertEquals(listOf("a-1:0:input", "m:1:b"), back.calcInputNames())
        // The matmul's output name is empty, so the fused output name ends in a bare colon.
        assertEquals(listOf("m:0:"), back.calcOutputNames())
    }

    @Test
    fun `describe lists layers, prefixed attributes, edges and links`() {
        val f = fused()
        val (a, m) = f.subGraph.nodes()
        assertEquals(listOf(
            mapOf("a-1" to LayerBuilder(a).asMap(), "m" to LayerBuilder(m).asMap()),
            mapOf("a-1" to mapOf("qtype" to "q8"), "m" to mapOf("x" to 1)),
            listOf(listOf("a-1", 0, "m", 0)), listOf("a-1" to 0, "m" to 1), listOf("m" to 0)), desc(f))
    }

    @Test
    fun `invoke keeps sink outputs not used inside, create keeps what it is given`() {
        // The four shapes and dtypes all differ, so the order of the derived outputs can be seen.
        val s = (1..4).map { shapeOf(it) }
        val t = (1..4).map { Dfloat(it) }
        val a = UniLayerRelu("a", outShapes = s.take(2), outDtypes = t.take(2))
        val m = UniLayerRelu("m", outShapes = s.drop(2), outDtypes = t.drop(2))
        // There are three sinks in order: m output 0, a output 1 (unused inside the graph) and m
        // output 1.
        val g = InsertedGraph(listOf(a, m), listOf(NnEdge(a, 0, m, 0)), listOf(EdgeEndpoint(a, 0)),
            listOf(EdgeStartpoint(m, 0), EdgeStartpoint(a, 1), EdgeStartpoint(m, 1)))
        // invoke takes each sink's shape and dtype in link order, giving s[2], s[3], s[1].
        val f = UniLayerFused("f", g)
        assertEquals(listOf(1..1, 3..3, listOf(s[2], s[3], s[1]), listOf(t[2], t[3], t[1])),
            listOf(f.validInputRange, f.validOutputRange, f.outShapes, f.outDtypes))
        // create keeps the single shape and dtype it is given, even though the graph still has
        // three outputs.
        val c = UniLayerFused.create("c", g, s.take(1), t.take(1), listOf("h"), mapOf("k" to 1))
        assertEquals(listOf(1..1, 3..3, s.take(1), t.take(1), listOf("h"), mapOf("k" to 1)),
            listOf(c.validInputRange, c.validOutputRange, c.outShapes, c.outDtypes, c.history, c.extendedAttr))
    }

    @Test
    fun `replaceChildren swaps inner layers and keeps the rest`() {
        val f = fused()
        val m = f.subGraph.nodes()[1]
        val a2 = UniLayerRelu("a2")
        // The replacements are matched to the nodes by position: a2 takes the relu's place and m
        // is kept.
        val r = f.replaceChildren(listOf(a2, m))
        assertSame(a2, r.subGraph.nodes()[0])
        assertSame(m, r.subGraph.nodes()[1])
        // The inner edge and the first link must be re-pointed at a2, not left on the old relu.
        assertSame(a2, r.subGraph.edges().single().from)
        assertSame(a2, r.subGraph.linksBefore[0].node)
        // All attributes other than subGraph stay equal.
        assertEquals(LayerBuilder(f).asMap() - "subGraph", LayerBuilder(r).asMap() - "subGraph")
        // The first input name now follows the new layer's name, a2.
        assertEquals(listOf("a2:0:input", "m:1:b"), r.calcInputNames())
    }
}
