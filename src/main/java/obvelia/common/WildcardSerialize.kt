/*
 * Converts between the flat attribute map of a fused layer and a structured description of its
 * parts. FusedLayerBuilder writes sub-layers, inner edges and boundary links into one
 * insertion-ordered map under keys shaped like "&kind-suffix", then wraps that map in a
 * UniLayerWildcard tagged with UniLayerFused.op. readFusedLayer goes the other way: it splits each
 * such key back into its kind and suffix and sorts the values into a FusedLayerDesc. Any other key
 * is kept unchanged.
 */
package obvelia.common

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.TreeMap

import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint

import uni.model.model.LayerBuilder
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerWildcard

import obvelia.layers.UniLayerFused

object WildcardSerialize {

    /**
     * Rebuilds an edge from the same from, fromIndex, to and toIndex keys that addInnerEdge
     * writes.
     */
    private fun InnerEdge(innerMap: Map<String, Any>): InnerEdge {
        return InnerEdge(
            EdgeStartpoint.fromMap(innerMap, "from", "fromIndex"),
            EdgeEndpoint.fromMap(innerMap, "to", "toIndex")
        )
    }

    const val inSerializationInfoStr = "inSerializationInfo"
    const val outSerializationInfoStr = "outSerializationInfo"

    @JvmStatic
    fun readFusedLayer(specialAttr: Map<String, Any?>): FusedLayerDesc {
        val res = FusedLayerDesc()
        for ((key, value) in specialAttr) {
            // keys look like "&<kind>-<name>"; only the leading "&" is stripped
            if (key.startsWith("&") && "-" in key) {
                // The limit of 2 keeps later hyphens in the suffix, so "&sub-conv-1" yields kind
                // "sub" and layer name "conv-1".
                val keys = key.substring(1).split(Regex("-"), 2).toTypedArray()
                // Every value under an "&…-…" key must be a map, or this cast throws, even for a
                // kind that then falls through to other.
                val innerMap = value as Map<String, Any>
                    // An unknown kind is kept in other under its full original key, leading "&"
                    // included.
                    when(keys[0]) {
                        "sub" -> res.layers[keys[1]] = innerMap
                        "edge" -> res.edges.add(InnerEdge(innerMap))
                        "linkBefore" -> res.edgesIn.add(
                            EdgeEndpoint.fromMap(
                                innerMap,
                                "layerName",
                                "index"
                            )
                        )
                        "linkAfter" -> res.edgesOut.add(
                            EdgeStartpoint.fromMap(
                                innerMap,
                                "layerName",
                                "index"
                            )
                        )
                        else -> res.other[key] = value
                    }
            } else {
                res.other[key] = value
            }
        }
        return res
    }


    class FusedLayerBuilder {
        private val fused: MutableMap<String, Any> = LinkedHashMap()
        /**
         * Edges and links use separate counters, so each set of key suffixes is numbered from 1 on
         * its own.
         */
        var edges = 0
        var links = 0
        fun addSubNode(layer: UniLayer): FusedLayerBuilder  {
            val nodeMap = LayerBuilder(layer).asMap()
            fused["&sub-${layer.name}"] = nodeMap
            return this
        }

        fun addInnerEdge(fromLayer: String, fromIndex: Int, toLayer: String, toIndex: Int): FusedLayerBuilder {
            // A TreeMap keeps this entry's keys in sorted order.
            val edge = TreeMap<String, Any>().apply {
                this["from"] = fromLayer
                this["fromIndex"] = fromIndex
                this["to"] = toLayer
                this["toIndex"] = toIndex
            }
            edges++
            fused["&edge-$edges"] = edge
            return this
        }

        fun addLinkBefore(layerName: String, index: Int): FusedLayerBuilder {
            val link = TreeMap<String, Any>().apply {
                this["layerName"] = layerName
                this["index"] = index
            }
            // links is shared with addLinkAfter, so adding before, after, then before gives
            // suffixes 1, 2, 3. Keys stay unique, but the numbers do not count per kind.
            links++
            fused["&linkBefore-$links"] = link
            return this
        }

        fun addLinkAfter(layerName: String, index: Int): FusedLayerBuilder  {
            val link = TreeMap<String, Any>().apply {
                this["layerName"] = layerName
                this["index"] = index
            }
            links++
            fused["&linkAfter-$links"] = link
            return this
        }

        fun build(
            name: String,
            outShapes: List<Shape>,
            outDtype: List<Dtype>,
            history: List<String>,
            extendedAttr: Map<String, Any?>
        ): UniLayerWildcard {
            return UniLayerWildcard(
                name,
                UniLayerFused.op,
                fused,
                outShapes,
                outDtype,
                history,
                extendedAttr
            )
        }
    }

    data class FusedLayerDesc (
        val layers: MutableMap<String, Map<String, Any>>,
        val edges: MutableList<InnerEdge>,
        val edgesIn: MutableList<EdgeEndpoint<String>>,
        val edgesOut: MutableList<EdgeStartpoint<String>>,
        val other: MutableMap<String, Any?>,
        val inQtypes: MutableMap<String, Map<String, Any>>
    ) {
        /**
         * Starts with empty insertion-ordered collections, so readFusedLayer fills them in the
         * order entries appear in its input.
         */
        constructor():this(LinkedHashMap(), ArrayList(), ArrayList(), ArrayList(), LinkedHashMap(), LinkedHashMap())
    }

}
