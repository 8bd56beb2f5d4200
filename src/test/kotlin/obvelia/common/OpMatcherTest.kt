/*
 * Checks OpMatcher's translation between two op naming schemes, and the kind and scalaOp that
 * layers report. Lookups ignore case, as "fullyCONNECTED" and "MATMULBIAS" show, and Conv comes
 * back unchanged in both directions. A fused layer derives both names from its inner layers.
 */
package obvelia.common

import graph.NnEdge
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.replacer.InsertedGraph
import obvelia.common.OpMatcher.getKotlinOp
import obvelia.common.OpMatcher.getScalaOp
import obvelia.layers.UniLayerFused
import uni.model.model.uni.layer.*
import kotlin.test.Test
import kotlin.test.assertEquals

class OpMatcherTest {
    @Test
    fun opNamesAndKinds() = with(OpMatcher) {
        assertEquals("MatMulBias", getScalaOp("fullyCONNECTED"))
        assertEquals("FullyConnected", getKotlinOp("MATMULBIAS"))
        assertEquals("Matmul", getKotlinOp("MatMul"))
        assertEquals("Conv", getScalaOp("Conv"))
        assertEquals("Conv", getKotlinOp("Conv"))
        assertEquals("MatMul", UniLayerMatmul("m").kind)
        assertEquals("matmul", UniLayerMatmul("m").scalaOp())
        assertEquals("Relu", UniLayerRelu("r").kind)
        // A Relu built with 6f as its second argument reports ReluX, the same kind as
        // UniLayerRelu6.
        assertEquals("ReluX", UniLayerRelu("r", 6f).kind)
        assertEquals("ReluX", UniLayerRelu6("r").kind)
        assertEquals("relux", UniLayerRelu6("r").scalaOp())
        val fc = UniLayerWildcard("fc", "FullyConnected", emptyMap())
        val r = UniLayerRelu6("r")
        val f = UniLayerFused("f", InsertedGraph(listOf(fc, r), listOf(NnEdge(fc, 0, r, 0)),
            listOf(EdgeEndpoint(fc, 0)), listOf(EdgeStartpoint(r, 0))))
        // A FullyConnected wildcard followed by a Relu6 gives "MMB_RX" as both kind and scalaOp.
        assertEquals("MMB_RX", f.kind)
        assertEquals("MMB_RX", f.scalaOp())
    }
}
