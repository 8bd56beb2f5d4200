/*
 * Converts between an axis-order enum, integer codes from a DNN graph database and semantic axis
 * lists. fromDnnGraphDb accepts only code 0 (HWC) and code 1 (CHW); any other code fails with a
 * general error. For three-axis layouts, semanticsFromConvention and axisConventionFromSemantics
 * undo each other.
 */
package execution_model

import sdsplogger.ErrorCode

import obvelia.common.FeSemantic.BATCH
import obvelia.common.FeSemantic.CHANNELS
import obvelia.common.FeSemantic.HEIGHT
import obvelia.common.FeSemantic.Companion.NoSemantics
import obvelia.common.FeSemantic.Semantics
import obvelia.common.FeSemantic.WIDTH

enum class AxisConvention {
    NoConvention, HWC, CHW;

    companion object {
        fun fromDnnGraphDb(conv: Int): AxisConvention = when (conv) {
            0 -> HWC
            1 -> CHW
            else -> ErrorCode.GeneralError.fail("illegal dnn axis convension code: $conv")
        }

        @JvmStatic
        fun semanticsFromConvention(axisConvention: AxisConvention) : Semantics =

            // do not remove the enum branches to ensure compiler alerts on new enum branches!
            when(axisConvention) {
                CHW -> Semantics.of(CHANNELS, HEIGHT, WIDTH)
                HWC -> Semantics.of(HEIGHT,WIDTH,CHANNELS)
                NoConvention -> NoSemantics
            }
        /**
         * Matches exact sequences only, with an optional leading BATCH. For example, BATCH,
         * CHANNELS, HEIGHT, WIDTH gives CHW but converts back to three axes without BATCH, and any
         * other order gives NoConvention.
         */
        @JvmStatic
        fun axisConventionFromSemantics(semantics: Semantics): AxisConvention =
            when (semantics) {
                Semantics.of(BATCH, HEIGHT, WIDTH, CHANNELS) -> HWC
                Semantics.of(HEIGHT, WIDTH, CHANNELS) -> HWC
                Semantics.of(BATCH, CHANNELS, HEIGHT, WIDTH) -> CHW
                Semantics.of(CHANNELS, HEIGHT, WIDTH) -> CHW
                else -> NoConvention
            }
    }
}
