/*
 * Maps quantization signedness to and from the strings it is serialized as.
 */
package obvelia.common

enum class QtypeSignedness(val SER_STRING: String) {
    QtypeSigned("round"), QtypeUnsigned("round_unsigned"), QtypeFloat("empty");

    companion object {
        @JvmStatic
        fun toTypeString(qtype: Xtype): String {
            return qtype.sign.SER_STRING
        }

        @JvmStatic
        fun fromTypeString(type: String): QtypeSignedness {
            // Matching is exact and case-sensitive, and any other string, including "empty",
            // yields QtypeFloat.
            return when (type) {
                QtypeSigned.SER_STRING -> QtypeSigned
                QtypeUnsigned.SER_STRING -> QtypeUnsigned
                else -> QtypeFloat
            }
        }

        /**
         * Never returns QtypeFloat.
         */
        fun of(signed: Boolean): QtypeSignedness {
            return if (signed) QtypeSigned else QtypeUnsigned
        }
    }
}
