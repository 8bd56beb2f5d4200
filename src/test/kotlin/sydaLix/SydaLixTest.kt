/*
 * Checks how SydaLix resolves a layer's input and output names. Sources include a wildcard's op
 * table, a fused layer's own calculation, and a layer class's fixed names. Resolution fails when
 * the output names do not match the layer's output count.
 */
package sydaLix

import kotlin.test.*
import obvelia.common.FeSerializationInfo
import obvelia.layers.UniLayerTransform
import obvelia.layers.fused
import sdsplogger.ErrorCodeException
import uni.model.model.uni.layer.*

class SydaLixTest {
    // Pairs the input and output names so each case is one assertion.
    private fun names(l: UniLayer) = SydaLix.getInputNames(l) to SydaLix.getOutputNames(l)
    private val one = listOf(shapeOf(1))

    @Test
    fun `names from op table, own calculation and companion`() {
        // A wildcard of op "Abs" takes its names from the op table.
        val abs = UniLayerWildcard("x", "Abs", mapOf(), outShapes = one)
        assertEquals("Abs", abs.op)
        assertEquals(listOf("input") to listOf(""), names(abs))
        // The fused layer's names come from its own calculation, as checked in UniLayerFusedTest.
        assertEquals(listOf("a-1:0:input", "m:1:b") to listOf("m:0:"), names(fused()))
        val e = FeSerializationInfo.empty
        assertEquals(listOf("input") to listOf(""), names(UniLayerTransform("t", e, e, one)))
        // A matmul has inputs "a" and "b" and one output with an empty name.
        assertEquals(listOf("a", "b") to listOf(""), names(UniLayerMatmul("mm", one)))
        // A placeholder has no inputs at all.
        assertEquals(listOf<String>() to listOf(""), names(UniLayerPlaceholder("p", one)))
    }

    @Test
    fun `output names must match the output count`() {
        val e = assertFailsWith<ErrorCodeException> {
            // Two output shapes against one output name must fail.
            SydaLix.getOutputNames(UniLayerRelu("relu7", outShapes = one + one))
        }
        // The message must name the layer and mention outputs.
        assertContains(e.message!!, "relu7")
        assertContains(e.message!!, "outputs")
        // A wildcard with no output shapes, set against one name, fails too.
        assertFailsWith<ErrorCodeException> { SydaLix.getOutputNames(UniLayerWildcard("x", "Abs", mapOf())) }
        // An output layer has no outputs, so the list is empty rather than an error.
        assertEquals(listOf(), SydaLix.getOutputNames(UniLayerOutput("o")))
    }
}
