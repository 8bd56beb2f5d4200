/*
 * Tests the five tensor-table entry kinds. Storing a list on a layer under TensorTableProperty and
 * reading it back must give equal entries of the same classes. adjust must shift static and
 * dynamic addresses by kind, and decode must reject an unknown class name or a missing field.
 */
package execution_model

import obvelia.ExtendedProperties
import obvelia.ExtendedProperties.getTensorEntries
import obvelia.common.FeSerializationInfo
import org.junit.jupiter.api.Test
import uni.model.model.accuracy.MinMaxOpenEnded
import uni.model.model.accuracy.QtypePerTensor
import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.TensorDesc
import uni.model.model.uni.layer.UniLayerRelu
import uni.model.model.uni.layer.shapeOf
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame

class TensorTableEntryTest {
    private val desc = TensorDesc(shapeOf(2, 3), QtypePerTensor(8, MinMaxOpenEnded(0f, 4f)))
    private val info = FeSerializationInfo(listOf(FeSerializationInfo.AxisInfo(1, 0, 1)), 1)
    /**
     * There is one entry of each kind. The const has one address and size pair, and the next three
     * have dynamic then static pairs.
     */
    private val entries = listOf(
        ConstTensorTableEntry(TensorId("c", 0), desc, info, 1000, 8, DataFormat.NC),
        PlaceholderTensorTableEntry(TensorId("p", 0), desc, info, 500, 6, 300, 6, DataFormat.NHWC),
        RuntimeTensorTableEntry(TensorId("r", 1), desc, info, 512, 6, 0, 0, DataFormat.NHWC),
        OutputTensorTableEntry(TensorId("o", 0), desc, info, 600, 6, 900, 6, DataFormat.NCHW),
        InternalTensorTableEntry(TensorId("i", 0), desc, DataFormat.NHWC),
    )

    @Test
    fun entriesRoundTripThroughLayerProperty() {
        val layer = UniLayerRelu("r", extendedAttr = ExtendedProperties.TensorTableProperty.asAnyMap(entries))
        val back = with(ExtendedProperties) { layer.getTensorEntries() }
        assertEquals(entries, back)
        assertEquals(entries.map { it::class }, back.map { it::class })
        // The first three runtime-like entries are the placeholder, runtime and output entries, in
        // list order.
        assertEquals(listOf(500, 512, 600), back.filterIsInstance<RuntimeTensorTableEntryLike>().take(3).map { it.dynamicMemoryAddress })
        // A layer without the property reads back an empty list.
        assertEquals(emptyList(), with(ExtendedProperties) { UniLayerRelu("e").getTensorEntries() })
    }

    @Test
    fun adjustMovesAddressesByKind() {
        // adjust(100, 10) lowers static addresses by 100 and dynamic ones by 10. For example,
        // const 1000 becomes 900, placeholder 300 and 500 become 200 and 490, and runtime static 0
        // becomes -100.
        val adjusted = entries.map { it.adjust(100, 10) }
        assertEquals(listOf(900, 200, -100, 800, ConstTensorTableEntry.NO_ADDRESS), adjusted.map { it.staticMemoryAddress })
        // The internal entry counts as runtime-like as well, and keeps NO_ADDRESS.
        assertEquals(listOf(490, 502, 590, ConstTensorTableEntry.NO_ADDRESS),
            adjusted.filterIsInstance<RuntimeTensorTableEntryLike>().map { it.dynamicMemoryAddress })
        // The internal entry returns itself from adjust.
        assertSame(entries.last(), adjusted.last())
        // Sizes are not shifted.
        assertEquals(entries[0].staticMemorySize, adjusted[0].staticMemorySize)
    }

    @Test
    fun decodeRejectsUnknownOrIncompleteEntries() {
        // Encoding gives one list of name and value pairs per entry.
        val encoded = TensorTableEntry.encode(listOf(entries[1])).single()
        assertFailsWith<IllegalArgumentException> {
            // Swapping the className value for an unknown one makes decode throw
            // IllegalArgumentException.
            TensorTableEntry.decode(listOf(encoded.map { if (it.first == "className") it.first to "Other" else it }))
        }
        assertFailsWith<NullPointerException> {
            // Dropping a field makes decode throw NullPointerException.
            TensorTableEntry.decode(listOf(encoded.filterNot { it.first == "dynamicMemorySize" }))
        }
        // equal fields in another class are not equal
        assertEquals(false, entries[2] == RuntimeTensorTableEntry(TensorId("r", 1), desc, info, 512, 7, 0, 0, DataFormat.NHWC))
    }
}
