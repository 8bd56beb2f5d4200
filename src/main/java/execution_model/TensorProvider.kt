/*
 * Contract for supplying a constant tensor from its constant layer id.
 */
package execution_model

interface TensorProvider {
    fun getTensor(constLayerId: String): ConstTensor
}
