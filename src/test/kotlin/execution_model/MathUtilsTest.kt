/*
 * Pins MathUtils rounding: ceil and floor to a multiple (10 by 4 gives 12 and 8), scaling a value
 * by a factor, and the next power of a base at or above a value (5 base 2 gives 8, 10 base 3 gives
 * 27), with exact powers kept.
 */
package execution_model

import kotlin.test.Test
import kotlin.test.assertEquals

class MathUtilsTest {
    @Test
    fun roundsToFactorsAndPowers() {
        assertEquals(12, MathUtils.ceil(10, 4))
        assertEquals(12, MathUtils.ceil(12, 4))
        assertEquals(8, MathUtils.floor(10, 4))
        assertEquals(7, MathUtils.floor(7))
        assertEquals(3, MathUtils.scaleDown(10, 4.0))
        assertEquals(15, MathUtils.scaleUp(10, 1.5))
        assertEquals(8, MathUtils.nextPower(5.0, 2.0))
        assertEquals(27, MathUtils.nextPower(10.0, 3.0))
        assertEquals(8, MathUtils.nextPower2(8.0))
        assertEquals(1024, MathUtils.nextPower2(1000.0))
        assertEquals(1, MathUtils.nextPower2(1.0))
    }
}
