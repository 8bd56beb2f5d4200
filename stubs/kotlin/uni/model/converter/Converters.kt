// Stand-in for the uni model's model file converters (the outside uni.model library, which can't be
// had). The file is this stand-in's own: Java serialization of each graph's name, id, ordinal,
// metadata, layer attributes (LayerBuilder.asMap; an extension layer as its wildcard's) and edges.
package uni.model.converter

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import uni.model.extended.ExtendedUniLayer
import uni.model.extended.ExtendedUniLayerConverter
import uni.model.model.LayerBuilder
import uni.model.model.UniEdge
import uni.model.model.UniGraph
import uni.model.model.UniModel
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerWildcard

class UniModelPath(val dir: String, val netName: String) {
    fun toFile() = File(dir, "$netName.unimodel")
}

object UniModelToGraphDefConverter {
    fun convert(model: UniModel, path: UniModelPath) {
        val graphs = model.uniGraphs.map { graph ->
            val layers = graph.layerNode.map { if (it is ExtendedUniLayer) it.toWildcard() else it }
            val indices = graph.layerNode.withIndex().associate { it.value to it.index }
            hashMapOf(
                "name" to graph.name, "id" to graph.id, "ordinal" to graph.ordinal,
                "metadata" to HashMap(graph.metadata),
                "layers" to ArrayList(layers.map { HashMap(LayerBuilder(it).asMap()) }),
                "edges" to ArrayList(graph.uniEdges.map {
                    arrayListOf(indices.getValue(it.from), it.fromIndex, indices.getValue(it.to), it.toIndex)
                }),
            )
        }
        path.toFile().parentFile?.mkdirs()
        ObjectOutputStream(path.toFile().outputStream().buffered()).use { it.writeObject(ArrayList(graphs)) }
    }
}

object GraphDefToUniModelConverter {
    /** Each wildcard whose op has an instruction becomes its layer through that converter. */
    @Suppress("UNCHECKED_CAST")
    fun convert(filePath: String, instructions: Map<String, ExtendedUniLayerConverter>): UniModel {
        val graphs = ObjectInputStream(File(filePath).inputStream().buffered()).use { it.readObject() } as List<Map<String, Any>>
        return UniModel(graphs.map { graph ->
            val layers = (graph["layers"] as List<Map<String, Any>>).map { attrs ->
                val layer = UniLayer.nodeToUniLayer(attrs["op"] as String, attrs["name"] as String, attrs)
                val converter = instructions[layer.op]
                if (layer is UniLayerWildcard && converter != null) converter.convert(layer) else layer
            }
            val edges = (graph["edges"] as List<List<Int>>).map { (from, fromIndex, to, toIndex) ->
                UniEdge(layers[from], fromIndex, layers[to], toIndex)
            }
            UniGraph(graph["name"] as String, graph["id"] as String, graph["ordinal"] as Int,
                graph["metadata"] as Map<String, String>, layers, edges)
        })
    }
}
