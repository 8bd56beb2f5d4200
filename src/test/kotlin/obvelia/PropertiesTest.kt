/*
 * Tests the extended properties stored in a layer's extendedAttr map and the UniGraphUtils readers
 * for graph metadata. Each property's asAnyMap gives a map fragment; the fragments are summed into
 * one map, passed to a layer, and read back through the accessors in ExtendedProperties. Other
 * cases cover defaults when an attribute is absent, prefixed keys, removing a key, read-only
 * properties, and fused layers that collect values from their inner layers.
 */
package obvelia

import execution_model.*
import graph.NnEdge
import graph.NnGraph
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.replacer.InsertedGraph
import obvelia.ExtendedProperties.TensorTableProperty
import obvelia.ExtendedProperties.asAnyMap
import obvelia.common.*
import obvelia.common.allocation.*
import obvelia.layers.UniGraphUtils
import obvelia.layers.UniLayerFused
import uni.model.model.LayerBuilder
import uni.model.model.UniGraph
import uni.model.model.accuracy.Dfloat
import uni.model.model.uni.layer.*
import kotlin.test.*

class PropertiesTest {
    private val ser = FeSerializationInfo(listOf(FeSerializationInfo.AxisInfo(0, 1, 2)), 1)
    private val xs = listOf(Xtype.perTensor(QtypeSignedness.QtypeSigned, 2f, 8))
    private val alloc = AllocationDataPerLayer(7)
    // Builds a table entry whose tensor id carries the tag t and index 0.
    private fun entry(t: String) = InternalTensorTableEntry(TensorId(t, 0), TensorDesc(shapeOf(2), Dfloat(8)), DataFormat.NC)

    @Test
    fun layerPropertiesReadBack() = with(ExtendedProperties) {
        // Each property adds its own entries, and + merges them into the single map the layer
        // receives.
        val attrs = hasScratchAsAttrs(true) + theAllocations.asAnyMap(alloc) + thePreviousOp.asAnyMap("p") +
            theFusedOrigin.asAnyMap("o") + addValueProperty.asAnyMap(1.5f) + breadcrumbsProperty.asAnyMap(FeBreadcrumbs(listOf("a"))) +
            theRecurrentValue.asAnyMap(doubleArrayOf(0.5)) + theInSerializationInfo.asAnyMap(ser) + theConstDtype.asAnyMap(xs) +
            TensorTableProperty.asAnyMap(listOf(entry("t")))
        val l = UniLayerRelu("r", extendedAttr = attrs)
        assertTrue(l.hasScratch())
        assertEquals(alloc, l.allocations())
        assertEquals(alloc, l.allocationData())
        // schedule gives 7, the number alloc was built with, though no separate schedule attribute
        // was stored.
        assertEquals(7, l.schedule())
        assertEquals("p", l.previousOp())
        assertEquals("o", l.fusedOriginId())
        assertEquals(1.5f, l.addValue())
        assertEquals(listOf("a"), l.breadcrumbsProperty().crumbs)
        assertEquals(listOf(0.5), theRecurrentValue.valueFrom(l)!!.toList())
        assertEquals(ser, theInSerializationInfo.valueFrom(l))
        assertEquals(xs, theConstDtype.valueFrom(l))
        assertEquals(TensorId("t", 0), l.getTensorEntries().single().id)
        assertEquals(ser, UniLayerPlaceholder("p", extendedAttr = theActualSerializationInfo.asAnyMap(ser)).actualSerializationInfo())
        // prefixedInXTypes keys its entry as prefix plus "in-xtypes"; an empty prefix gives the
        // key that inXtypes reads back.
        assertEquals(xs, inXtypes(prefixedInXTypes(xs, "")))
        assertEquals(setOf("q-in-xtypes"), prefixedInXTypes(xs, "q-").keys)
        // load reads a property directly from a plain map, without a layer.
        assertEquals(alloc, load(theAllocations, attrs))
    }

    @Test
    fun defaultsAndWrites() = with(ExtendedProperties) {
        val l = UniLayerRelu("r")
        assertFalse(l.hasScratch())
        assertEquals(0, l.schedule())
        assertEquals(0f, l.addValue())
        assertEquals(FeBreadcrumbs.empty, l.breadcrumbsProperty())
        assertEquals(FeSerializationInfo.empty, UniLayerPlaceholder("p").actualSerializationInfo())
        assertEquals(listOf(), l.getTensorEntries())
        assertNull(l.allocations())
        assertNull(l.previousOp())
        // A false flag writes no entry at all.
        assertEquals(mapOf(), hasScratchAsAttrs(false))
        val p = PropertyWithDefault<Int, UniLayer>("n", 3)
        // The prefix goes before the key "n"; valueFrom on a layer without that key falls back to
        // the default 3.
        assertEquals(mapOf("x-n" to 4), p.asAnyMap(4, "x-"))
        assertEquals(3, p.valueFrom(l))
        // theSchedule refuses writes through a LayerBuilder.
        assertFailsWith<UnsupportedOperationException> { theSchedule.set(LayerBuilder(l), 1) }
        // load without a default fails when the key is absent.
        assertFails { load(theAllocations, mapOf()) }
        val m = mapOf("previous_op" to "a", "k" to 1)
        // without returns a new map, and m still holds both entries.
        assertEquals(mapOf<String, Any?>("k" to 1), m.without(thePreviousOp))
        assertEquals(2, m.size)
        // toMap writes nothing for null; for a value it matches asAnyMap.
        assertEquals(mapOf<String, Any?>(), theAllocations.toMap(null))
        assertEquals(theAllocations.asAnyMap(alloc), theAllocations.toMap(alloc))
        val s = UniLayerRelu("s", extendedAttr = hasScratchAsAttrs(true))
        // l has no scratch flag, but s inside the fused layer does, so the fused layer reports
        // scratch.
        val f = UniLayerFused("f", InsertedGraph(listOf(l, s), listOf(NnEdge(l, 0, s, 0)),
            listOf(EdgeEndpoint(l, 0)), listOf(EdgeStartpoint(s, 0))))
        assertTrue(f.hasScratch())
    }

    @Test
    fun graphUtils() = with(ExtendedProperties) {
        val net = NetInfo("n", AxisConvention.HWC, "id")
        val ai = NetAllocationInfo(1, 2, 3, 4, 5, 6)
        val meta = mapOf(UniGraphUtils.setNetInfo(net), UniGraphUtils.setQtypeData(), UniGraphUtils.setAllocationInfo(ai) as Pair<String, String>)
        val a = UniLayerRelu("a", extendedAttr = TensorTableProperty.asAnyMap(listOf(entry("a"))) + theAllocations.asAnyMap(alloc))
        val b = UniLayerRelu("b", extendedAttr = TensorTableProperty.asAnyMap(listOf(entry("b"))))
        val f = UniLayerFused("f", InsertedGraph(listOf(b), listOf(), listOf(EdgeEndpoint(b, 0)), listOf(EdgeStartpoint(b, 0))))
        val g = UniGraph("g", "1", 0, meta, listOf(a, f), listOf())
        assertEquals(net, UniGraphUtils.getNetInfo(meta))
        assertNull(UniGraphUtils.getNetInfo(mapOf()))
        // Metadata attached to an empty NnGraph is read by the same getters used for UniGraph.
        val nn = NnGraph.unchecked(listOf(), listOf()).addMetaData(meta)
        assertEquals(net, UniGraphUtils.getNetInfo(nn))
        assertEquals(ai, UniGraphUtils.getAllocationInfo(nn))
        assertEquals(ai, UniGraphUtils.getAllocationInfo(g))
        assertTrue(UniGraphUtils.hasQtypeData(g))
        assertFalse(UniGraphUtils.hasQtypeData(g.copy(metadata = mapOf())))
        // The tensor table collects a's entry and then b's from inside the fused layer f, in layer
        // order.
        assertEquals(listOf("a", "b"), UniGraphUtils.getTensorTable(g).map { it.id.tag })
        // f carries no allocation attribute, so it maps to null instead of being left out.
        assertEquals(mapOf(a to alloc, f to null), UniGraphUtils.getAllocationData(g))
    }
}
