/*
 * Static helpers that read and write graph-level data: a tensor table gathered from real layers,
 * per-layer allocation data, and JSON-encoded entries in the graph's string metadata map. Each
 * setter returns a key/value pair instead of writing to a graph, so callers must put that pair
 * into the metadata themselves. The matching getters read the same keys and decode them with
 * kotlinx JSON. They return null when the key is absent.
 */
package obvelia.layers

import execution_model.NetInfo
import execution_model.TensorTableEntry
import graph.NnGraph
import graph.realLayers
import kotlin.jvm.JvmStatic
import kotlinx.serialization.json.Json
import uni.model.model.UniGraph
import uni.model.model.uni.layer.UniLayer
import obvelia.common.allocation.AllocationDataPerLayer
import obvelia.common.allocation.NetAllocationInfo
import obvelia.ExtendedProperties.getTensorEntries
import obvelia.ExtendedProperties.theAllocations

object UniGraphUtils {
    @JvmStatic
    fun getTensorTable(uniGraph: UniGraph): List<TensorTableEntry> {
        return uniGraph.realLayers().flatMap { it.getTensorEntries() }
    }

    @JvmStatic
    fun getAllocationData(uniGraph: UniGraph): Map<UniLayer, AllocationDataPerLayer?> {
        // Every layer node gets an entry, with null for layers that have no stored allocation.
        return uniGraph.layerNode.associateWith {
            theAllocations.valueFrom(it)
        }
    }

    /**
     * A missing key counts as false, and any value other than "true" (ignoring case) also reads as
     * false.
     */
    @JvmStatic
    fun hasQtypeData(uniGraph: UniGraph): Boolean =
        (uniGraph.metadata["HAS_QTYPE"] ?: "false").toBoolean()

    @JvmStatic
    fun setQtypeData(): Pair<String, String> = Pair("HAS_QTYPE", true.toString())

    @JvmStatic
    fun getNetInfo(nnGraph: NnGraph): NetInfo? {
        return getNetInfo(nnGraph.gid.metadata)
    }

    @JvmStatic
    fun getNetInfo(metadata: Map<String, String>): NetInfo? {
        return metadata["NET_INFO"]?.let {
            Json.decodeFromString(NetInfo.serializer(), it)
        }
    }

    @JvmStatic
    fun setNetInfo(netInfo: NetInfo): Pair<String, String> = Pair("NET_INFO", Json.encodeToString(NetInfo.serializer(), netInfo))


    @JvmStatic
    fun getAllocationInfo(nnGraph: NnGraph): NetAllocationInfo? {
        return nnGraph.gid.metadata["ALLOC_INFO"]?.let {
            Json.decodeFromString(NetAllocationInfo.serializer(), it)
        }
    }

    @JvmStatic
    fun getAllocationInfo(uniGraph: UniGraph): NetAllocationInfo? {
        return uniGraph.metadata["ALLOC_INFO"]?.let {
            Json.decodeFromString(NetAllocationInfo.serializer(), it)
        }
    }

    @JvmStatic
    fun setAllocationInfo(allocInfo: NetAllocationInfo): Pair<String, String?> =
        Pair("ALLOC_INFO", Json.encodeToString(NetAllocationInfo.serializer(), allocInfo))



}
