package obvelia.common

import sdsplogger.ErrorCode
import uni.model.model.uni.layer.Layout
import uni.model.model.uni.layer.Semantic

/* TODO Is there a way to generate the whole enum from Uni semantics? If not then the main repo
*   for both should be uni? */
enum class FeSemantic(
    @JvmField val shortName: String,
    @JvmField val uniSemantic: Semantic?
) {
    UNKNOWN("UN", null),
    BATCH("B", Semantic.B),
    HEIGHT("H", Semantic.H), // TODO does this conflict with receptive field?.
    WIDTH("W", Semantic.W),
    CHANNELS("C", Semantic.C),
    ANCHORS("AN", Semantic.AN),
    BOXES("BX", Semantic.BX),
    KERNEL_H("KH", Semantic.KH),
    KERNEL_W("KW", Semantic.KW),
    IN_CHANNELS("CI", Semantic.CI),
    OUT_CHANNELS("CO", Semantic.CO),
    DETECTIONS("DT", Semantic.DT),
    CLASSES("CS", Semantic.CS),
    CHANNELS_PER_GROUP("CH_GROUP", Semantic.CH_GROUP),
    SCRATCH("S", Semantic.S),
    UNPROVIDED("UNPROVIDED", null),
    AMBIGUOUS("AMB", null);

    data class Semantics(val semantics: List<FeSemantic>) {
        constructor(vararg semantics: FeSemantic) : this(semantics.toList())

        fun size() = semantics.size
        fun indexOf(s: FeSemantic) = semantics.indexOf(s)
        fun <T> map(block: (FeSemantic) -> T) = semantics.map(block)
        fun filter(test: (FeSemantic) -> Boolean) = semantics.filter(test)
        fun isEmpty() = semantics.isEmpty()
        /**
         * Drops the first index elements; it does not remove the element at index.
         */
        fun drop(index: Int) = Semantics(semantics.drop(index))
        /**
         * Prints short names, e.g. "B,H,W", while longName gives "BATCH,HEIGHT,WIDTH".
         */
        override fun toString() = semantics.joinToString(",")

        // Comma-separated enum names instead of the short names
        fun longName() = if (isEmpty()) "None " else semantics.joinToString(",") { it.name }

        companion object {

            @JvmStatic
            fun of(vararg semantics: FeSemantic): Semantics {
                return Semantics(semantics.toList())
            }

            @JvmStatic
            fun semanticsFromUni(layout: Layout): Semantics {
                // Fails on the first Uni semantic that has no entry here.
                return Semantics(layout.semantics.map { byUniSemantic(it) })
            }

            @JvmStatic
            fun noSemanticsFromUni(shapeSize: Int): Semantics {
                return Semantics(List(shapeSize) { UNKNOWN })
            }

            /* We cannot guarantee to generate full semantics from Uni Layouts. This does the best
            *  possible, either filling with "UNKNOWN", or mapping the given semantics  */
            @JvmStatic
            fun fromUni(layout: Layout, shapeSize: Int) = if (layout.semantics.isEmpty()) {
                // shapeSize is used only here; when the layout has semantics, the result length
                // follows the layout instead.
                noSemanticsFromUni(shapeSize)
            } else {
                semanticsFromUni(layout)
            }

        }
    }


    override fun toString() = shortName

    companion object {
        /**
         * Keys are the enum names, not the short names: byName("BATCH") finds BATCH, but
         * byName("B") fails.
         */
        private val nameMap = values().associateBy(FeSemantic::name)

        @JvmStatic
        fun byName(key: String) = nameMap[key] ?: ErrorCode.GeneralError.fail("No Semantics for $key")

        /**
         * Entries with a null uniSemantic (UNKNOWN, UNPROVIDED, AMBIGUOUS) are left out, so
         * byUniSemantic never returns them; if two entries shared a Uni semantic, the later one
         * would win.
         */
        private val uniSemanticMap =
            values().filter { it.uniSemantic != null }.associateBy(FeSemantic::uniSemantic)

        @JvmStatic
        fun byUniSemantic(key: Semantic) =
            uniSemanticMap[key] ?: ErrorCode.GeneralError.fail("No Semantics for uniSemantics $key")

        @JvmField
        val NoSemantics = Semantics(emptyList())
    }
}
