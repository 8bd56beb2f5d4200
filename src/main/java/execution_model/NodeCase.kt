/*
 * The two kinds of layer node: DNN graph node or wildcard.
 */
package execution_model

enum class NodeCase {
    DNN_NODE,
    WILDCARD_LAYER
}
