/*
 * Tests NnGraph: loading a graph from a UniModel by index, the builders and metadata updates,
 * equality, the shape and dtype helpers on edges and layers, and the resolution of fused layers
 * into their inner layers, edges and connection points.
 */
package graph

import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.GraphSpecifics
import kgraph.replacer.InsertedGraph
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import obvelia.layers.UniLayerFused
import obvelia.layers.companion
import obvelia.layers.getInDtypes
import obvelia.layers.getInShapes
import obvelia.layers.getOutDType
import obvelia.layers.isOp
import org.junit.jupiter.api.Test
import uni.model.model.UniEdge
import uni.model.model.UniGraph
import uni.model.model.UniModel
import uni.model.model.accuracy.Dfloat
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerRelu
import uni.model.model.uni.layer.shapeOf

class NnGraphTest {
    /**
     * a has two outputs of different shapes and dtypes, so an edge from output 1 must give shape
     * (3) and Dfloat(16).
     */
    private val a = UniLayerRelu("a", outShapes = listOf(shapeOf(1, 2), shapeOf(3)), outDtypes = listOf(Dfloat(32), Dfloat(16)))
    private val b = UniLayerRelu("b", outShapes = listOf(shapeOf(5)), outDtypes = listOf(Dfloat(8)))
    private val m = UniLayerRelu("m")
    private val ug = UniGraph("g", "7", 2, mapOf("k" to "v"), listOf(a, b, m), listOf(UniEdge(a, 1, m, 1), UniEdge(b, 0, m, 0)))
    /**
     * The model's graph 0 holds only m, and ug is graph 1.
     */
    private val model = UniModel(listOf(UniGraph("o", "1", 0, mapOf(), listOf(m), listOf()), ug))
    private val edges = listOf(NnEdge(a, 1, m, 1), NnEdge(b, 0, m, 0))

    @Test
    fun j6FromUniModelAndBuilders() {
        val g = NnGraph.fromUniModel(model, 1)
        assertEquals(NnGraphId("g", "7", 2, mapOf("k" to "v")), g.gid)
        assertEquals(listOf(a, b, m), g.nodes)
        assertEquals(edges, g.edges)
        // With no index, graph 0 is taken.
        assertEquals(listOf(m), NnGraph.fromUniModel(model).nodes)
        val c = UniLayerRelu("c")
        // Building from toBuilder leaves g itself unchanged, as the size check below confirms.
        val more = g.toBuilder().addNode(c).addEdge(NnEdge(m, 0, c, 0)).build(g.spec)
        assertEquals(g.gid, more.gid)
        assertEquals(listOf(a, b, m, c), more.nodes)
        assertEquals(3, g.nodes.size)
        // emptyBuilder keeps the graph id but no nodes.
        val empty = g.emptyBuilder().build(g.spec)
        assertEquals(g.gid, empty.gid)
        assertTrue(empty.nodes.isEmpty())
        // New metadata is merged in: k is overwritten and z is added.
        assertEquals(mapOf("k" to "w", "z" to "1"), g.addMetaData(mapOf("k" to "w", "z" to "1")).gid.metadata)
    }

    @Test
    fun equalityFollowsNodesEdgesAndMetadata() {
        val g = NnGraph.fromUniModel(model, 1)
        // This id differs from g's in name and id, yet the graphs are equal, so equality uses only
        // nodes, edges and metadata.
        val same = NnGraph.emptyBuilder(NnGraphId("x", "y", 0, mapOf("k" to "v"))).addNodes(listOf(a, b, m))
            .addEdges(edges).build(GraphSpecifics())
        assertEquals(g, same)
        assertEquals(g.hashCode(), same.hashCode())
        assertNotEquals(g, NnGraph.unchecked(listOf(a, b, m), edges))
        assertNotEquals(g, g.addMetaData(mapOf("z" to "1")))
        // Swapping a:1→m:1 for a:0→m:1 makes the graphs unequal.
        assertNotEquals(g, g.toBuilder().also { it.removeEdges { e -> e.to === m && e.toIndex == 1 } }
            .addEdge(NnEdge(a, 0, m, 1)).build(g.spec))
    }

    @Test
    fun edgeAndLayerHelpers() {
        val g = NnGraph.fromUniModel(model, 1)
        assertEquals(shapeOf(3), edges[0].shape)
        assertEquals(Dfloat(16), edges[0].dType)
        // Input shapes come in input order: slot 0 from b gives (5), and slot 1 from a's output 1
        // gives (3).
        assertEquals(listOf(shapeOf(5), shapeOf(3)), m.getInShapes(g))
        assertEquals(listOf(Dfloat(8), Dfloat(16)), m.getInDtypes(g))
        assertEquals(Dfloat(16), a.getOutDType(1))
        assertEquals(Dfloat(32), a.getOutDType(2))
        // The op match ignores case but not extra characters.
        assertTrue(a.isOp("RELU"))
        assertFalse(a.isOp("relu6"))
        assertSame(UniLayerRelu.Companion, a.companion())
    }

    @Test
    fun fusedLayersResolveToInnerLayers() {
        val x = UniLayerRelu("x")
        val y = UniLayerRelu("y")
        // f's input 0 enters x at 0 and its input 1 enters y at 1. Its output 0 leaves x at 1 and
        // its output 1 leaves y at 0.
        val f = UniLayerFused("f", InsertedGraph(listOf(x, y), listOf(NnEdge(x, 0, y, 0)),
            listOf(EdgeEndpoint<UniLayer>(x, 0), EdgeEndpoint(y, 1)), listOf(EdgeStartpoint<UniLayer>(x, 1), EdgeStartpoint(y, 0))))
        // The edge into f's input 1 resolves to y:1, and the edge from f's output 1 resolves to
        // y:0.
        val g = NnGraph.unchecked(listOf(a, f, m), listOf(NnEdge(a, 0, f, 1), NnEdge(f, 1, m, 0)))
        // Each fused layer is replaced in place by its inner layers.
        assertEquals(listOf(a, x, y, m), g.realLayers())
        assertEquals(listOf(a, b, m), ug.realLayers())
        assertSame(x, f.firstLayer())
        assertSame(a, a.firstLayer())
        assertEquals(listOf(x, y), f.subLayers())
        assertEquals(listOf(a), a.subLayers())
        assertEquals(NnEdge(a, 0, y, 1), g.edges[0].actualEdge())
        assertEquals(NnEdge(y, 0, m, 0), g.edges[1].actualEdge())
        // f's output 0 maps to x's output 1.
        assertEquals(EdgeStartpoint<UniLayer>(x, 1), EdgeStartpoint<UniLayer>(f, 0).actual())
        // An end on a layer that is not fused stays as it is.
        assertEquals(EdgeEndpoint<UniLayer>(m, 0), EdgeEndpoint<UniLayer>(m, 0).actual())
        assertTrue(f.isOp("fused"))
        assertSame(UniLayerFused.Companion, f.companion())
    }
}
