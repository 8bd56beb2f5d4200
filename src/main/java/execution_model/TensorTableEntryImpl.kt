package execution_model

import java.util.Objects
import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.TensorDesc
import obvelia.common.FeSemantic
import obvelia.common.FeSerializationInfo
import obvelia.common.Xtype

/**
 * Base implementation of [TensorTableEntry] holding the fields common to all entries.
 */
abstract class TensorTableEntryImpl(
    override val id: TensorId,
    tensorDesc: TensorDesc,
    override val serializationInfo: FeSerializationInfo,
    override val staticMemoryAddress: Int,
    override val staticMemorySize: Int,
    override val dataFormat: DataFormat,
) : TensorTableEntry {
    override val shape: Shape = tensorDesc.shape
    override val dtype: Xtype = Xtype(tensorDesc.qtype)
    /**
     * Every entry has NoSemantics. It is not encoded, so a round trip cannot change it.
     */
    override val semantics: FeSemantic.Semantics = FeSemantic.NoSemantics

    /**
     * Entries are equal when they have the same class and the same common fields.
     */
    override fun equals(other: Any?): Boolean {
        // The exact class must match, so entries of different subclasses with the same fields are
        // never equal. Dynamic fields are not compared here.
        return other is TensorTableEntryImpl
                && this::class.java == other::class.java
                && this.shape == other.shape
                && this.dtype == other.dtype
                && this.id == other.id
                && this.serializationInfo == other.serializationInfo
                && this.staticMemoryAddress == other.staticMemoryAddress
                && this.staticMemorySize == other.staticMemorySize
                && this.dataFormat == other.dataFormat
    }

    /**
     * This hashes a subset of the fields compared in equals, so equal entries still share a hash.
     */
    override fun hashCode(): Int = Objects.hash(
        shape, dtype, id, serializationInfo, dataFormat
    )

    /**
     * Renders the encoded form of the entry.
     */
    override fun toString(): String = TensorTableEntry.encodeTableEntry(this).toString()
}
