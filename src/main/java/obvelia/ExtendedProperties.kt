/*
 * Defines named metadata properties that store extra attributes on UniLayer objects, plus
 * accessors that turn a missing value into a default such as 0, false, an empty list or an empty
 * info object. MetaProperty entries keep values as they are, while EncodedMetaProperty entries
 * pass them through an encoder before they go into an attribute map. The schedule is derived from
 * the allocations entry and cannot be written on its own. Top-level helpers remove a property from
 * an attribute map or encode one into a map.
 */
package obvelia

import execution_model.TensorTableEntry

import graph.subLayers

import kotlinx.serialization.json.Json

import uni.model.model.EncodedMetaProperty
import uni.model.model.LayerBuilder
import uni.model.model.MetaProperty
import uni.model.model.Property
import uni.model.model.PropertyEncoder
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerPlaceholder

import obvelia.common.FeBreadcrumbs
import obvelia.common.FeSerializationInfo
import obvelia.common.Utils
import obvelia.common.Xtype
import obvelia.common.allocation.AllocationDataPerLayer

object ExtendedProperties {

    @JvmField
    val converterVersionStr = "CONVERTER_VERSION"
    @JvmField
    val batchRemovedStr = "BATCH_REMOVED"
    @JvmField
    val afterBackToFrameworkStr = "AFTER_BACK_TO_FRAMEWORK"

    /**
     * Because PropertyWithDefault leaves default values out of attribute maps, layers without
     * scratch carry no hasScratch key at all.
     */
    private val hasScratchProp = PropertyWithDefault<Boolean, UniLayer>("hasScratch", false)

    @JvmStatic
    fun <T, L : UniLayer, CodeType: Any> EncodedMetaProperty<T, L, CodeType>.asAnyMap(value: T?): Map<String, CodeType> =
            if (value == null) emptyMap() else mapOf(name to propertyEncoder.encode(value))

    @JvmStatic
    fun UniLayer.hasScratch(): Boolean = subLayers().any { hasScratchProp.valueFrom(it) }

    @JvmStatic
    fun hasScratchAsAttrs(hasScratch: Boolean): Map<String, Any> = hasScratchProp.asAnyMap(hasScratch)

    @JvmField
    val theFusedOrigin = MetaProperty<String?, UniLayer>("fusedOriginId")
    fun UniLayer.fusedOriginId(): String? = theFusedOrigin.valueFrom(this)

    @JvmStatic
    val theAllocations = EncodedMetaProperty<AllocationDataPerLayer, UniLayer, String>("allocations", AllocationDataPerLayer)
    @JvmStatic
    val theFusedAllocations = EncodedMetaProperty<AllocationDataPerLayer, UniLayer, String>("fusedAllocations", AllocationDataPerLayer)
    @JvmStatic
    val theScratchAllocations = EncodedMetaProperty<AllocationDataPerLayer, UniLayer, String>("scratchAllocations", AllocationDataPerLayer)

    @JvmStatic
    fun UniLayer.allocationData(): AllocationDataPerLayer? = theAllocations.valueFrom(this)
    fun UniLayer.allocations(): AllocationDataPerLayer? = theAllocations.valueFrom(this)

    val thePreviousOp = MetaProperty<String?, UniLayer>("previous_op")
    fun UniLayer.previousOp(): String? = thePreviousOp.valueFrom(this)

    // Read-only view of the schedule kept inside the allocation data
    @JvmStatic
    val theSchedule = object : MetaProperty<Int, UniLayer>(theAllocations.name) {
        override fun valueFrom(layer: UniLayer): Int? = theAllocations.valueFrom(layer)?.schedule()
        override fun set(layer: LayerBuilder<out UniLayer>, t: Int) {
            // Writes must go through theAllocations, since the schedule has no storage of its own.
            throw UnsupportedOperationException(name + " cannot be set directly. Use " + theAllocations.name)
        }
    }

    /**
     * A layer with no allocation data reports schedule 0.
     */
    fun UniLayer.schedule(): Int = theSchedule.valueFrom(this) ?: 0

    /**
     * Stores tensor entries encoded by TensorTableEntry as lists of name/value pairs.
     */
    object TensorTableProperty: EncodedMetaProperty<List<TensorTableEntry>, UniLayer, List<List<Pair<String, Any>>>>(
            "tensor_entries", TensorTableEntry)

    @JvmStatic
    fun UniLayer.getTensorEntries(): List<TensorTableEntry> {
        /**
         * A layer without tensor entries yields an empty list, not null.
         */
        return TensorTableProperty.valueFrom(this) ?: emptyList()
    }

    @JvmField
    val theInXtypes = EncodedMetaProperty<List<Xtype>, UniLayer, List<Dtype>>("in-xtypes", Xtype)

    @JvmStatic
    fun inXtypes(attrs: Map<String, Any?>): List<Xtype>? = theInXtypes.valueFrom(attrs)

    @JvmStatic
    fun prefixedInXTypes(xtypes: List<Xtype>, prefix: String): Map<String, Any> {
        return theInXtypes.asAnyMap(xtypes, prefix)
    }

    @JvmField
    val theConstDtype = EncodedMetaProperty<List<Xtype>, UniLayer, List<Dtype>>("constType", Xtype)

    @JvmStatic
    val doubleArrayEncoder = object : PropertyEncoder<DoubleArray, List<Float>>() {
        override fun encode(value: DoubleArray): List<Float> {
            return value.toList().map { it.toFloat() }
        }

        override fun decode(attrValue: List<Float>): DoubleArray {
            return attrValue.map { it.toDouble() }.toDoubleArray()
        }
    }
    @JvmField
    val theRecurrentValue = EncodedMetaProperty<DoubleArray, UniLayer, List<Float>>("theRecurrentValue", doubleArrayEncoder)

    @JvmField
    val theActualSerializationInfo = EncodedMetaProperty<FeSerializationInfo, UniLayerPlaceholder, String>("actualSerializationInfo", FeSerializationInfo)

    /**
     * A placeholder with no stored info gets FeSerializationInfo.empty rather than null.
     */
    @JvmStatic
    fun UniLayerPlaceholder.actualSerializationInfo(): FeSerializationInfo = theActualSerializationInfo.valueFrom(this) ?: FeSerializationInfo.empty

    @JvmField
    val theInSerializationInfo = EncodedMetaProperty<FeSerializationInfo, UniLayer, String>("inSerializationInfo", FeSerializationInfo)
    @JvmField
    val theOutSerializationInfo = EncodedMetaProperty<FeSerializationInfo, UniLayer, String>("outSerializationInfo", FeSerializationInfo)

    @JvmStatic
    fun <T> load(property: EncodedMetaProperty<T, *, String>, map: Map<String, Any?>) : T {
        // The attribute must be present as an encoded String; a missing or non-string value makes
        // this cast throw instead of returning null.
        val value = map[property.name] as String
        return property.propertyEncoder.decode(value)
    }

    @JvmField
    val addValueProperty = MetaProperty<Float, UniLayer>("addValue")
    @JvmStatic
    fun UniLayer.addValue(): Float {
        // A layer without an addValue attribute reads as 0.0f.
        return addValueProperty.valueFrom(this) ?: 0.0f
    }

    @JvmField
    val breadcrumbsProperty = EncodedMetaProperty<FeBreadcrumbs, UniLayer, String>("breadcrumbs", FeBreadcrumbs)
    /**
     * Layers without breadcrumbs get FeBreadcrumbs.empty.
     */
    @JvmStatic
    fun UniLayer.breadcrumbsProperty(): FeBreadcrumbs =  breadcrumbsProperty.valueFrom(this) ?: FeBreadcrumbs.empty

    @JvmField
    val fusedBreadcrumbsProperty = EncodedMetaProperty<FeBreadcrumbs, UniLayer, String>("fusedBreadcrumbs", FeBreadcrumbs)
}

val ppJson = Json { prettyPrint = true }

/**
 * Works on a copy, so the receiver map is left unchanged; if the key is absent, the copy equals
 * the input.
 */
fun <T, L : UniLayer> Map<String, Any?>.without(prop: Property<T,L>): Map<String, Any?> {
    val map = this.toMutableMap()
    map.remove(prop.name)
    return map
}

fun <T> EncodedMetaProperty<T, *, *>.toMap(value: T?): Map<String, Any?> {
    // For a null value the encoder is skipped and the pair carries null into noNullValues.
    return Utils.noNullValues(name to value?.let { propertyEncoder.encode(it) })
}
