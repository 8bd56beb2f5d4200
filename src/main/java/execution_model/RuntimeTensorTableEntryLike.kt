/*
 * Adds a dynamic memory address and size to a tensor table entry, with function accessors that
 * return the properties.
 */
package execution_model

interface RuntimeTensorTableEntryLike : TensorTableEntry {
    val dynamicMemoryAddress: Int
    val dynamicMemorySize: Int

    fun dynamicMemoryAddress(): Int = dynamicMemoryAddress

    fun dynamicMemorySize(): Int = dynamicMemorySize
}
