/*
 * Tests FeSemantic axis semantics, AxisConvention mapping, FeSerializationInfo encoding and
 * printing, and LayerNode payload selection. Semantics come from a uni Layout plus a rank,
 * conventions convert to and from semantics, and serialization info round-trips through both the
 * byte and the string encodings. LayerNode exposes only the payload its nodeCase names and returns
 * the default instance for the other.
 */
package obvelia.common

import altair.fln.model.pb.LayerNodePB
import altair.fln.model.pb.WildcardPB
import altair.flnLayer.model.pb.graph.BreadcrumbsPB
import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import execution_model.AxisConvention
import execution_model.LayerNode
import obvelia.common.FeSemantic.BATCH
import obvelia.common.FeSemantic.CHANNELS
import obvelia.common.FeSemantic.HEIGHT
import obvelia.common.FeSemantic.UNKNOWN
import obvelia.common.FeSemantic.WIDTH
import org.junit.jupiter.api.Test
import uni.model.model.uni.layer.Layout
import uni.model.model.uni.layer.Semantic
import uni.model.model.uni.layer.UniLayerRelu
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SemanticsTest {
    private val hwc = FeSemantic.Semantics.of(HEIGHT, WIDTH, CHANNELS)

    @Test
    fun semanticsAndAxisConvention() {
        // A full layout gives its own three axes despite rank 5, while an empty layout gives
        // rank-many UNKNOWN axes, here two.
        assertEquals(hwc, FeSemantic.Semantics.fromUni(Layout(listOf(Semantic.H, Semantic.W, Semantic.C)), 5))
        assertEquals(FeSemantic.Semantics.of(UNKNOWN, UNKNOWN), FeSemantic.Semantics.fromUni(Layout(listOf()), 2))
        assertEquals("H,W,C", hwc.toString())
        assertEquals("HEIGHT,WIDTH,CHANNELS", hwc.longName())
        assertEquals(BATCH, FeSemantic.byName("BATCH"))
        // byName needs the full name, so the single letter "B" fails.
        assertFailsWith<RuntimeException> { FeSemantic.byName("B") }
        assertEquals(hwc, AxisConvention.semanticsFromConvention(AxisConvention.HWC))
        // A leading BATCH still maps to CHW, while WIDTH,HEIGHT matches no convention.
        assertEquals(AxisConvention.CHW, AxisConvention.axisConventionFromSemantics(FeSemantic.Semantics.of(BATCH, CHANNELS, HEIGHT, WIDTH)))
        assertEquals(AxisConvention.NoConvention, AxisConvention.axisConventionFromSemantics(FeSemantic.Semantics.of(WIDTH, HEIGHT)))
        assertEquals(AxisConvention.CHW, AxisConvention.fromDnnGraphDb(1))
        assertFailsWith<RuntimeException> { AxisConvention.fromDnnGraphDb(2) }
    }

    @Test
    fun serializationInfoEncodesAndPrints() {
        val info = FeSerializationInfo(listOf(FeSerializationInfo.AxisInfo(0, 0, 0), FeSerializationInfo.AxisInfo(2, 1, 0)), 1)
        assertEquals(info, FeSerializationInfo.decode(FeSerializationInfo.encode(info)))
        assertEquals(info, FeSerializationInfo.decodeFromString(info.encodeToString()))
        // Axes print in brackets, with the SimdAxis shown after them; without one the text reads
        // "no SimdAxis".
        assertEquals("(0,<1|2|0>*) SimdAxis: 1", info.toString())
        assertEquals("() - no SimdAxis", FeSerializationInfo(listOf(), null).toString())
        assertTrue(FeSerializationInfo.empty.isEmpty)
        // A SimdAxis with no axes is enough to make the info non-empty.
        assertFalse(FeSerializationInfo(listOf(), 1).isEmpty)
    }

    @Test
    fun layerNodeReadsOnlyThePayloadItsCaseNames() {
        val dnn = DnnGraphNodePb.DnnGraphNode.newBuilder().setName("n").build()
        val wildcard = WildcardPB.Wildcard.newBuilder().setName("w").build()
        // Both payloads are supplied, but with DNN_NODE the wildcard accessor returns the default;
        // copy with WILDCARD_LAYER swaps which one is exposed.
        val node = LayerNode(LayerNodePB.LayerNode.NodeCase.DNN_NODE, dnn, wildcard, listOf(), listOf(),
            BreadcrumbsPB.Breadcrumbs.getDefaultInstance(), LayerNodePB.FeLayout.HwcLayout, UniLayerRelu("r"))
        assertEquals("n", node.dnnNode.name)
        assertEquals(WildcardPB.Wildcard.getDefaultInstance(), node.wildcardLayer)
        val other = node.copy(nodeCase = LayerNodePB.LayerNode.NodeCase.WILDCARD_LAYER)
        assertEquals("w", other.wildcardLayer.name)
        assertEquals(DnnGraphNodePb.DnnGraphNode.getDefaultInstance(), other.dnnNode)
    }
}
