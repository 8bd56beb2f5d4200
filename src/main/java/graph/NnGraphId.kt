/*
 * Graph identity; addMetadata returns a copy in which added keys override existing ones.
 */
package graph

data class NnGraphId(val name: String, val id: String, val ordinal: Short, val metadata: Map<String, String>) {
    fun addMetadata(addition: Map<String, String>): NnGraphId = NnGraphId(name, id, ordinal, metadata + addition)
}
