/*
 * Tests Xtype, which sums up a dtype as signedness, ml list, ml axis and bit count, together with
 * the dtype helpers around it. q turns an Xtype into those four values so each case is one list
 * comparison. The cases cover building from each uni dtype, copies and with-methods, equality and
 * factories, batch-axis removal, helpers for signedness, thresholds, ml, bit width, axis, min/max,
 * shape matching and short printing, calcMlByMinMax, and the signedness type strings.
 */
package obvelia.common

import obvelia.common.QtypeSignedness.*
import sdsplogger.ErrorCodeException
import uni.model.model.accuracy.*
import uni.model.model.uni.layer.shapeOf
import kotlin.test.*

class XtypeTest {
    private fun mm(a: Float, b: Float) = MinMaxOpenEnded(a, b)
    private fun Xtype.q() = listOf(sign, ml, mlAxis, nbits)
    private val lut = LutPerTensor(8, listOf(0f), 4, mm(-2f, 2f), 0f, 1f)
    private val lutAx = LutPerAxis(8, listOf(0f), 4, 2, listOf(mm(0f, 1f), mm(0f, 3f)), 0f, 1f)

    @Test
    fun xtypesFromEachDtype() {
        // A symmetric per-tensor range gives signed, ml [4], axis 0 and 8 bits.
        assertEquals(listOf(QtypeSigned, listOf(4f), 0, 8), Xtype(QtypePerTensor(8, mm(-4f, 4f))).q())
        // Ranges with no negative minimum give unsigned, and each ml is that range's maximum: [1,
        // 2] on axis 2.
        assertEquals(listOf(QtypeUnsigned, listOf(1f, 2f), 2, 8), Xtype(QtypePerAxis(8, 2, listOf(mm(0f, 1f), mm(0f, 2f)))).q())
        // A negative minimum in a later range still makes the per-element result signed, with ml
        // [1, 3].
        assertEquals(listOf(QtypeSigned, listOf(1f, 3f), 0, 6), Xtype(QtypePerElement(6, listOf(mm(0f, 1f), mm(-3f, 3f)))).q())
        // Dfloat gives float, an empty ml list, axis -1 and its own 16 bits.
        assertEquals(listOf(QtypeFloat, listOf<Float>(), -1, 16), Xtype(Dfloat(16)).q())
        // The bit count comes from the Lut's third argument, 4, not the first, 8; the range -2..2
        // gives signed with ml [2].
        assertEquals(listOf(QtypeSigned, listOf(2f), 0, 4), Xtype(lut).q())
        assertEquals(listOf(QtypeUnsigned, listOf(1f, 3f), 2, 4), Xtype(lutAx).q())
        assertEquals(Xtype.MAX_ML, Xtype.noQtype.ml0())
        val x = Xtype.perAxis(QtypeSigned, listOf(1f, 2f), 1, 8)
        assertEquals(listOf(QtypeSigned, listOf(1f, 2f), 1, 4), x.copy(newNBits = 4).q())
        assertEquals(listOf(QtypeUnsigned, listOf(1f, 2f), 1, 8), x.withSignedness(QtypeUnsigned).q())
        assertEquals(listOf(QtypeSigned, listOf(5f, 6f), 3, 8), x.withMl(3, listOf(5f, 6f)).q())
        assertEquals(listOf(QtypeSigned, listOf(1f, 2f), 1, 16), x.withBits(16).q())
        assertEquals(listOf(QtypeUnsigned, listOf(3f), 0, 8), Xtype.perTensor(QtypeSigned, 1f, 8).copy(QtypeUnsigned, newMl = listOf(3f)).q())
        // Giving a per-tensor Xtype two ml values on axis 2 turns it into a per-axis Xtype.
        assertEquals(listOf(QtypeSigned, listOf(1f, 2f), 2, 8), Xtype.perTensor(QtypeSigned, 1f, 8).withMl(2, listOf(1f, 2f)).q())
        assertEquals(x, Xtype.decode(Xtype.encode(listOf(x))).single())
    }

    @Test
    fun equalityFactoriesAndBatchAxis() = with(Xtype) {
        val t = perTensor(QtypeSigned, 2f, 8)
        val a = Xtype(QtypePerAxis(8, 3, listOf(mm(-2f, 2f))))
        // One range on axis 3 equals per-tensor with ml 2 and hashes alike, so the axis does not
        // count for a single ml.
        assertEquals(t, a)
        assertEquals(t.hashCode(), a.hashCode())
        // With two ml values the axis does count, so axis 0 and axis 1 differ.
        assertNotEquals(perAxis(QtypeSigned, listOf(1f, 2f), 0, 8), perAxis(QtypeSigned, listOf(1f, 2f), 1, 8))
        assertNotEquals(t, perTensor(QtypeUnsigned, 2f, 8))
        // Float signedness ignores ml and axis and gives Dfloat with the bit count, here 4.
        assertEquals(Dfloat(4), fromSignedness(QtypeFloat, listOf(1f), 2, 4).uniDtype)
        // An unsigned single ml of 3 becomes a per-tensor 0..3 range, and axis 2 is dropped.
        assertEquals(QtypePerTensor(8, mm(0f, 3f)), fromSignedBoolean(false, listOf(3f), 2, 8).uniDtype)
        assertEquals(QtypePerAxis(8, 2, listOf()), SignedQtype(listOf(), 2, 8).uniDtype)
        // removeBatchAxis lowers a positive axis by one (3 to 2, and 2 to 1 for lutAx), keeps 0
        // and -1, and returns a per-tensor Xtype as the same instance.
        assertEquals(2, perAxis(QtypeSigned, listOf(1f), 3, 8).removeBatchAxis().mlAxis)
        assertEquals(0, perAxis(QtypeSigned, listOf(1f), 0, 8).removeBatchAxis().mlAxis)
        assertEquals(-1, perAxis(QtypeSigned, listOf(1f), -1, 8).removeBatchAxis().mlAxis)
        assertEquals(1, Xtype(lutAx).removeBatchAxis().mlAxis)
        assertSame(t, t.removeBatchAxis())
    }

    @Test
    fun dtypeHelpers() {
        val ax = QtypePerAxis(8, 1, listOf(mm(-1f, 3f), mm(0f, 1f)))
        assertEquals(QtypeSigned, ax.signedness())
        assertEquals(QtypeUnsigned, QtypePerAxis(8, 1, listOf(mm(0f, 1f), mm(-1f, 1f))).signedness())
        assertEquals(QtypeFloat, Dfloat(8).signedness())
        assertTrue(ax.isSigned())
        // Signed gives -ml..ml, unsigned 0..ml, and float throws.
        assertEquals(mm(-2f, 2f), mlThreshold(2f, QtypeSigned))
        assertEquals(mm(0f, 2f), mlThreshold(2f, QtypeUnsigned))
        assertFailsWith<ErrorCodeException> { mlThreshold(2f, QtypeFloat) }
        // Signed widens -1..3 to the symmetric -3..3 using the larger magnitude; float gives 0..3.
        assertEquals(mm(-3f, 3f), mm(-1f, 3f).adjustSign(QtypeSigned))
        assertEquals(mm(0f, 3f), mm(-1f, 3f).adjustSign(QtypeFloat))
        assertEquals(QtypePerAxis(8, 1, listOf(mm(-5f, 5f), mm(-6f, 6f))), ax.withMl(listOf(5f, 6f)))
        // An unsigned per-tensor dtype with two ml values becomes per-axis on axis -1 with ranges
        // 0..5 and 0..6.
        assertEquals(QtypePerAxis(8, -1, listOf(mm(0f, 5f), mm(0f, 6f))), QtypePerTensor(8, mm(0f, 1f)).withMl(listOf(5f, 6f)))
        assertEquals(LutPerAxis(8, listOf(0f), 4, -1, listOf(mm(-1f, 1f), mm(-2f, 2f)), 0f, 1f), lut.withMl(listOf(1f, 2f)))
        assertEquals(Dfloat(8), Dfloat(8).withMl(listOf()))
        // An empty list leaves Dfloat as it is, while one value gives a signed per-tensor range.
        assertEquals(QtypePerTensor(8, mm(-3f, 3f)), Dfloat(8).withMl(listOf(3f)))
        assertEquals(QtypePerAxis(4, 1, ax.minMaxes), ax.withNBits(4))
        // The Lut already has 4 bits, so the same instance comes back; asking for 5 bits throws.
        assertSame(lut, lut.withNBits(4))
        assertFailsWith<ErrorCodeException> { lut.withNBits(5) }
        assertEquals(QtypePerAxis(8, 0, ax.minMaxes), ax.withMlAxis(0))
        // A per-tensor dtype ignores a new ml axis.
        assertEquals(QtypePerTensor(8, mm(0f, 1f)), QtypePerTensor(8, mm(0f, 1f)).withMlAxis(2))
        // Switching to unsigned raises the negative minimum -1 to 0.
        assertEquals(QtypePerElement(8, listOf(mm(0f, 3f))), QtypePerElement(8, listOf(mm(-1f, 3f))).withSignedness(QtypeUnsigned))
        assertFailsWith<ErrorCodeException> { lut.withSignedness(QtypeSigned) }
        assertEquals(QtypePerAxis(8, 1, listOf(mm(0f, 9f), mm(0f, 9f))), ax.withMinMax(listOf(mm(0f, 9f), mm(0f, 9f))))
        // The range count must match the existing one, and Dfloat takes no ranges.
        assertFailsWith<ErrorCodeException> { ax.withMinMax(listOf(mm(0f, 9f))) }
        assertFailsWith<ErrorCodeException> { Dfloat(8).withMinMax(listOf()) }
        val two = listOf(mm(0f, 1f), mm(0f, 1f))
        // Axis -1 checks the last dimension, here 2; axis 1 matches dimension 2, axis 2 meets a 3
        // and fails, and axis 3 is past the rank.
        assertTrue(QtypePerAxis(8, -1, two).matchesShape(shapeOf(1, 3, 2)))
        assertTrue(QtypePerAxis(8, 1, two).matchesShape(shapeOf(1, 2, 3)))
        assertFalse(QtypePerAxis(8, 2, two).matchesShape(shapeOf(1, 2, 3)))
        assertFalse(QtypePerAxis(8, 3, two).matchesShape(shapeOf(1, 2, 3)))
        // Per-element ranges match a shape with as many elements, here 2×1 for two ranges.
        assertTrue(QtypePerElement(8, two).matchesShape(shapeOf(2, 1)))
        assertTrue(Dfloat(8).matchesShape(shapeOf(5)))
        // The short form is a sign letter, the bit count, then "/" and an ml value, with the axis
        // or a Lut tag in parentheses; Dfloat prints "Unquantized".
        assertEquals("S8/4.0", QtypePerTensor(8, mm(-4f, 4f)).short())
        assertEquals("U8/3.0(1)", ax.withSignedness(QtypeUnsigned).short())
        assertEquals("S4/2.0(Lut)", lut.short())
        assertEquals("Unquantized", Dfloat(8).short())
    }

    @Test
    fun quantUtilsAndSignedness() {
        // The larger magnitude is rounded up to a power of two: 5 goes to 8, 9 to 16, 4 stays 4,
        // 0.3 goes to 0.5, and 0..0 gives 0.
        assertEquals(8f, QuantUtilsKotlin.calcMlByMinMax(-3f, 5f))
        assertEquals(16f, QuantUtilsKotlin.calcMlByMinMax(-9f, 5f))
        assertEquals(4f, QuantUtilsKotlin.calcMlByMinMax(0f, 4f))
        assertEquals(0.5f, QuantUtilsKotlin.calcMlByMinMax(-0.3f, 0.2f))
        assertEquals(0f, QuantUtilsKotlin.calcMlByMinMax(0f, 0f))
        assertEquals("round_unsigned", QtypeSignedness.toTypeString(Xtype.perTensor(QtypeUnsigned, 1f, 8)))
        assertEquals(QtypeSigned, QtypeSignedness.fromTypeString("round"))
        assertEquals(QtypeUnsigned, QtypeSignedness.fromTypeString("round_unsigned"))
        // Any string other than the two known ones maps to float, here "x".
        assertEquals(QtypeFloat, QtypeSignedness.fromTypeString("x"))
        assertEquals(QtypeUnsigned, QtypeSignedness.of(false))
    }
}
