/*
 * Serves constant tensors from a fixed map. An unknown id yields ConstTensor.empty, not null.
 */
package execution_model

class SimpleTensorProvider(val map: Map<String, ConstTensor>) : TensorProvider {
    override fun getTensor(constLayerId: String): ConstTensor {
        return map[constLayerId] ?: ConstTensor.empty
    }
}
