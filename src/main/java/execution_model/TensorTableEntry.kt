/*
 * Defines the sealed tensor-table entry type and a companion codec that turns lists of entries
 * into lists of name/value pair lists and back. Encoding writes the concrete class's simple name
 * plus the common fields. It adds the dynamic address and size only when the entry is
 * RuntimeTensorTableEntryLike. Decoding reads the class name back to choose which concrete entry
 * to build. The key strings and class names used by the two directions must therefore stay in
 * step.
 */
package execution_model

import uni.model.model.PropertyEncoder
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.TensorDesc
import uni.model.model.uni.layer.shapeOf
import obvelia.common.FeSemantic
import obvelia.common.FeSerializationInfo
import obvelia.common.Xtype

sealed interface TensorTableEntry {
    val id: TensorId
    val staticMemoryAddress: Int
    val staticMemorySize: Int
    val shape: Shape
    val dtype: Xtype
    val semantics: FeSemantic.Semantics
    val serializationInfo: FeSerializationInfo
    val dataFormat: DataFormat

    fun adjust(staticMemoryShiftDown: Int, runtimeMemoryShiftDown: Int): TensorTableEntry

    /*
    * Method-style accessors mirroring the properties
    * */

    fun id(): TensorId = id
    fun shape(): Shape = shape
    fun dtype(): Xtype = dtype
    fun staticMemorySize(): Int = staticMemorySize
    fun staticMemoryAddress(): Int = staticMemoryAddress
    fun serializationInfo(): FeSerializationInfo = serializationInfo
    fun dataFormat(): DataFormat = dataFormat
    fun semantics(): FeSemantic.Semantics = semantics

    companion object: PropertyEncoder<List<TensorTableEntry>, List<List<Pair<String, Any>>>>() {
        override fun decode(attrValue: List<List<Pair<String, Any>>>): List<TensorTableEntry> {
            // Each pair list is turned into a map first, so if a key appears twice, the later
            // pair's value wins.
            return attrValue.map { entry -> decodeTableEntry(entry.toMap()) }
        }

        override fun encode(value: List<TensorTableEntry>): List<List<Pair<String, Any>>> {
            // mapOf keeps insertion order, so each pair list starts with "className" and ends with
            // any dynamic fields.
            return value.map { entry -> encodeTableEntry(entry).toList() }
        }

        private fun decodeTableEntry(map: Map<String, Any>): TensorTableEntry {
            // getValue throws NoSuchElementException for any missing mandatory key, so every entry
            // must carry all eight keys.
            val className = map.getValue("className") as String
            // The id travels as a Pair of tag and index, which mirrors how encodeTableEntry writes
            // it.
            val (tag, index) = map.getValue("id") as Pair<String, Int>
            val id = TensorId(tag, index)
            val staticMemoryAddress = map.getValue("staticMemoryAddress") as Int
            val staticMemorySize = map.getValue("staticMemorySize") as Int
            val shape = shapeOf(map.getValue("shape") as List<Int>)
            // The raw Dtype is wrapped again here, because encoding stores entry.dtype.uniDtype
            // rather than the Xtype itself.
            val dtype = Xtype(map.getValue("dtype") as Dtype)
            val serializationInfo = FeSerializationInfo.decode(map.getValue("serializationInfo") as String)
            val dataFormat = map.getValue("dataFormat") as DataFormat
            //Non-mandatory
            val dynamicMemoryAddress = map["dynamicMemoryAddress"] as Int?
            val dynamicMemorySize = map["dynamicMemorySize"] as Int?

            val tensorDesc = TensorDesc(shape, dtype.uniDtype)

            // The branches match on simpleName, the same value encodeTableEntry writes. For
            // example, a map with className "ConstTensorTableEntry" and no dynamic keys still
            // decodes.
            return when (className) {
                PlaceholderTensorTableEntry::class.simpleName -> {
                    // For placeholder, runtime and output entries the optional dynamic keys become
                    // required, and a missing one throws NullPointerException.
                    val dynamicMemoryAddressValue = dynamicMemoryAddress!!
                    val dynamicMemorySizeValue = dynamicMemorySize!!

                    PlaceholderTensorTableEntry(
                        id,
                        tensorDesc,
                        serializationInfo,
                        dynamicMemoryAddressValue,
                        dynamicMemorySizeValue,
                        staticMemoryAddress,
                        staticMemorySize,
                        dataFormat
                    )
                }

                RuntimeTensorTableEntry::class.simpleName -> {
                    val dynamicMemoryAddressValue = dynamicMemoryAddress!!
                    val dynamicMemorySizeValue = dynamicMemorySize!!

                    RuntimeTensorTableEntry(
                        id,
                        tensorDesc,
                        serializationInfo,
                        dynamicMemoryAddressValue,
                        dynamicMemorySizeValue,
                        staticMemoryAddress,
                        staticMemorySize,
                        dataFormat
                    )

                }

                OutputTensorTableEntry::class.simpleName -> {
                    val dynamicMemoryAddressValue = dynamicMemoryAddress!!
                    val dynamicMemorySizeValue = dynamicMemorySize!!

                    OutputTensorTableEntry(
                        id,
                        tensorDesc,
                        serializationInfo,
                        dynamicMemoryAddressValue,
                        dynamicMemorySizeValue,
                        staticMemoryAddress,
                        staticMemorySize,
                        dataFormat
                    )
                }

                InternalTensorTableEntry::class.simpleName -> {
                    // Only the id, descriptor and data format reach this constructor, so the
                    // decoded serialization info and static memory values are not passed on here.
                    InternalTensorTableEntry(id, tensorDesc, dataFormat)
                }

                ConstTensorTableEntry::class.simpleName -> {
                    ConstTensorTableEntry(
                        id,
                        tensorDesc,
                        serializationInfo,
                        staticMemoryAddress,
                        staticMemorySize,
                        dataFormat
                    )
                }

                else -> {
                    // Unknown names, including those of any other class implementing the
                    // interface, are rejected instead of being skipped.
                    throw IllegalArgumentException("Unsupported tensor table entry $className")
                }
            }
        }

        internal fun encodeTableEntry(entry: TensorTableEntry): Map<String, Any> {
            // simpleName is null for anonymous or local classes, and the !! then throws.
            val simpleName = entry::class.simpleName!!
            val res: Map<String, Any> =
                mapOf(
                    "className" to simpleName,
                    "id" to (entry.id.tag to entry.id.index),
                    "staticMemoryAddress" to entry.staticMemoryAddress,
                    "staticMemorySize" to entry.staticMemorySize,
                    "shape" to entry.shape.elements,
                    "dtype" to entry.dtype.uniDtype,
                    "serializationInfo" to FeSerializationInfo.encode(entry.serializationInfo),
                    "dataFormat" to entry.dataFormat
                )

            // The dynamic fields are written only for RuntimeTensorTableEntryLike entries.
            // Decoding a placeholder, runtime or output entry fails without them.
            return if (entry is RuntimeTensorTableEntryLike) {
                res + mapOf(
                    "dynamicMemoryAddress" to entry.dynamicMemoryAddress,
                    "dynamicMemorySize" to entry.dynamicMemorySize,
                )
            } else {
                res
            }
        }
    }
}
