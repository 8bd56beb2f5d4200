/*
 * Brings the two matmul operand shapes toward 2D. Both shapes first pass through
 * removeLeadingOnes. A single remaining dimension of A becomes a row. A single dimension of B
 * becomes a row or a column, depending on A's last dimension.
 */
package obvelia.layers

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerMatmul
import uni.model.model.uni.layer.shapeOf
import obvelia.logging.Logger

object UniLayerMatmulExtension {
    private fun Shape.completeATo2D(): Shape {
        val no1s = this.removeLeadingOnes()
        // With one dimension n left, A becomes [1, n].
        return if (no1s.elements.size == 1)
            shapeOf(listOf(1, no1s.elements.first()))
        else
            no1s
    }

    private fun Shape.completeBTo2D(shapeA: Shape): Shape {
        val no1s = this.removeLeadingOnes()
        val bLead = no1s.elements.first()
        // B keeps two or more dims; otherwise A [1,4] with B [4] gives [4,1], A [3,1] with B [5]
        // gives [1,5], and a mismatch is logged and B returned as given.
        return if (no1s.elements.size >= 2)
            no1s
        else (shapeA.elements.last()).let { aLead ->
            if (aLead == 1) {
                shapeOf(listOf(1, bLead))
            } else if (aLead == bLead) {
                shapeOf(listOf(bLead, 1))
            } else {
                Logger.warn("Matmul got incompatible input dims, got A:" + shapeA + " and B:" + this + ".A's last dim should be equal to B's first.")
                this
            }
        }
    }


    fun UniLayerMatmul.fixShapes(shapeA: Shape, shapeB: Shape): Pair<Shape, Shape> {
        val a = shapeA.completeATo2D()
        val b = shapeB.completeBTo2D(shapeA)
        return Pair(a, b)
    }
}
