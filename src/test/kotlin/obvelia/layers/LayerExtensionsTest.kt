/*
 * Checks four helpers with one test. fixShapes rewrites a matmul's operand shapes, and isZeroPad
 * decides whether a pad value counts as zero. toTensor picks a constant's recurrent values from a
 * LUT dtype or from an extended attribute. SimpleTensorProvider looks up tensors by layer name.
 * The checks are independent, except that the provider is filled with the tensor of the plain
 * constant built earlier.
 */
package obvelia.layers

import execution_model.ConstTensor
import execution_model.SimpleTensorProvider
import obvelia.ExtendedProperties
import obvelia.layers.UniLayerConstExtension.toTensor
import obvelia.layers.UniLayerMatmulExtension.fixShapes
import obvelia.layers.UniLayerPadExtension.isZeroPad
import org.junit.jupiter.api.Test
import uni.model.model.accuracy.Dfloat
import uni.model.model.accuracy.LutPerTensor
import uni.model.model.accuracy.MinMaxOpenEnded
import uni.model.model.uni.layer.UniLayerConst
import uni.model.model.uni.layer.UniLayerMatmul
import uni.model.model.uni.layer.UniLayerPad
import uni.model.model.uni.layer.shapeOf
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LayerExtensionsTest {
    @Test
    fun layerExtensionsAndConstTensors() {
        val mm = UniLayerMatmul("mm")
        // A's leading 1 is dropped, giving (1,4). B (1,4), whose first dim differs from A's last
        // dim 4, is expected back as (4,1).
        assertEquals(shapeOf(1, 4) to shapeOf(4, 1), mm.fixShapes(shapeOf(1, 1, 4), shapeOf(1, 4)))
        // A one-dimensional B of size 3 is expected as the row (1,3), whose first dim matches A's
        // last dim 1.
        assertEquals(shapeOf(2, 1) to shapeOf(1, 3), mm.fixShapes(shapeOf(2, 1), shapeOf(3)))
        // Here only B carries a leading 1, and it is dropped to match A's rank 2.
        assertEquals(shapeOf(3, 5) to shapeOf(5, 6), mm.fixShapes(shapeOf(3, 5), shapeOf(1, 5, 6)))
        // Shapes that are already batched and compatible come back unchanged.
        assertEquals(shapeOf(2, 3, 2) to shapeOf(2, 2, 6), mm.fixShapes(shapeOf(2, 3, 2), shapeOf(2, 2, 6)))
        // incompatible dims keep B untrimmed
        assertEquals(shapeOf(1, 7), mm.fixShapes(shapeOf(2, 4), shapeOf(1, 7)).second)

        // The test expects 1e-6 to count as a zero pad and 1e-4 not to.
        assertTrue(UniLayerPad("p", 1e-6f).isZeroPad())
        assertFalse(UniLayerPad("p", 1e-4f).isZeroPad())

        // The recurrent values ride in the extended attributes, under the key asAnyMap gives.
        val recurrent = ExtendedProperties.theRecurrentValue.asAnyMap(doubleArrayOf(0.5, 0.25))
        val plain = UniLayerConst("c", listOf(1f, 2f), outDtypes = listOf(Dfloat(32)), extendedAttr = recurrent)
        // With a plain float dtype, the data is widened to doubles and the recurrent values come
        // from the extended attribute.
        assertEquals(ConstTensor(doubleArrayOf(1.0, 2.0), doubleArrayOf(0.5, 0.25)), plain.toTensor())
        val lut = LutPerTensor(4, listOf(3f, 5f), 8, MinMaxOpenEnded(0f, 1f), 0f, 1f)
        val lutConst = UniLayerConst("l", listOf(1f), outDtypes = listOf(lut), extendedAttr = recurrent)
        // The LUT dtype's values (3, 5) win over the attribute's (0.5, 0.25), although both are
        // present.
        assertEquals(ConstTensor(doubleArrayOf(1.0), doubleArrayOf(3.0, 5.0)), lutConst.toTensor())
        // With neither a LUT nor the attribute, the recurrent values are null.
        assertEquals(ConstTensor(doubleArrayOf(1.0), null), UniLayerConst("n", listOf(1f), outDtypes = listOf(Dfloat(8))).toTensor())

        val provider = SimpleTensorProvider(mapOf("c" to plain.toTensor()))
        assertEquals(plain.toTensor(), provider.getTensor("c"))
        // An unknown name yields ConstTensor.empty instead of failing.
        assertEquals(ConstTensor.empty, provider.getTensor("x"))
    }
}
