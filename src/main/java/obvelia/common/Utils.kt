package obvelia.common

object Utils {
    /**
     * The pairs as a map, leaving out those whose value is null.
     */
    @JvmStatic
    fun noNullValues(vararg pairs: Pair<String, Any?>): Map<String, Any?> =
        pairs.filter { it.second != null }.toMap()
}
