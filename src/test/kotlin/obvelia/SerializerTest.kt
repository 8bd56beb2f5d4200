/*
 * Round-trips a UniModel through Serializer.save and Serializer.load in a JUnit temporary
 * directory. It compares the graph's name, id, ordinal and metadata, each layer's sig, and the
 * edges. A second case checks that loading a missing file reports its path.
 */
package obvelia

import java.io.File
import kotlin.test.*
import obvelia.common.FeSerializationInfo
import obvelia.layers.*
import org.junit.jupiter.api.io.TempDir
import uni.model.model.*
import uni.model.model.accuracy.Dfloat
import uni.model.model.uni.layer.*

class SerializerTest {
    @TempDir
    lateinit var dir: File

    // Each edge becomes from-index, from-port, to-index and to-port, using positions in layerNode,
    // so edges compare across separately loaded layer objects.
    private fun edges(g: UniGraph) =
        g.uniEdges.map { listOf(g.layerNode.indexOf(it.from), it.fromIndex, g.layerNode.indexOf(it.to), it.toIndex) }

    @Test
    fun `save then load gives the model back`() {
        val t = UniLayerTransform("t", FeSerializationInfo(listOf(FeSerializationInfo.AxisInfo(1, 2, 3)), 0),
            FeSerializationInfo(listOf(), null), listOf(shapeOf(1, 4)), listOf(Dfloat(32)), listOf("h"), mapOf("k" to "v"))
        val f = fused()
        val r = UniLayerRelu("r", 2f, listOf(shapeOf(1, 3)), listOf(Dfloat(8)))
        val n = UniLayerDevNull("n", true, extendedAttr = mapOf("x" to 1))
        val layers = listOf(t, f, r, n)
        val g = UniGraph("g", "id1", 3, mapOf("m" to "d"), layers,
            listOf(UniEdge(t, 0, f, 0), UniEdge(f, 0, r, 0), UniEdge(r, 0, n, 0)))
        // save returns the written file, placed in the given directory with a name that starts
        // with "net".
        val file = Serializer.save(UniModel(listOf(g)), dir.path, "net")
        assertTrue(file.isFile)
        assertEquals(dir, file.parentFile)
        assertTrue(file.name.startsWith("net"))
        val back = Serializer.load(file.path).uniGraphs.single()
        assertEquals(listOf("g", "id1", 3, mapOf("m" to "d")), listOf(back.name, back.id, back.ordinal, back.metadata))
        assertEquals(layers.map(::sig), back.layerNode.map(::sig))
        assertEquals(edges(g), edges(back))
    }

    @Test
    fun `load of a missing file names the path`() {
        val p = File(dir, "none.unimodel").path
        // The failure message has to contain the full path that was asked for.
        assertContains(assertFails { Serializer.load(p) }.message!!, p)
    }
}
