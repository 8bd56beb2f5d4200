// Stand-in for the uni model's layers (the outside uni.model library, which can't be had): a layer
// holds its name, output shapes and dtypes, history and extended attributes; its op comes from its
// companion. Only the layer kinds this project names.
package uni.model.model.uni.layer

import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import uni.model.model.UniLayerProperties
import uni.model.model.accuracy.Dtype

abstract class UniLayer(
    val name: String,
    val outShapes: List<Shape>,
    val outDtypes: List<Dtype>,
    val history: List<String>,
    val extendedAttr: Map<String, Any>,
) {
    open val op: String get() = (this::class.companionObjectInstance as UniLayerProperties).op

    open val validInputRange: IntRange get() = 0..Int.MAX_VALUE
    open val validOutputRange: IntRange get() = 0..Int.MAX_VALUE

    override fun toString() = "$op($name)"

    companion object {
        /**
         * Makes a layer of [op] from its attributes, as LayerBuilder.asMap gives them: the class
         * UniLayer<op> of this package, called with the attributes named as its constructor's
         * parameters. An op of no such class gives a wildcard.
         */
        @JvmStatic
        fun nodeToUniLayer(op: String, name: String, attrs: Map<String, Any?>): UniLayer {
            val kClass = try {
                Class.forName("uni.model.model.uni.layer.UniLayer$op").kotlin
            } catch (e: ClassNotFoundException) {
                return UniLayerWildcard(
                    name, op, attrs["specialAttr"] as Map<String, Any?>? ?: emptyMap(),
                    attrs["outShapes"] as List<Shape>? ?: emptyList(),
                    attrs["outDtypes"] as List<Dtype>? ?: emptyList(),
                    attrs["history"] as List<String>? ?: emptyList(),
                    attrs["extendedAttr"] as Map<String, Any?>? ?: emptyMap()
                )
            }
            val constructor = kClass.primaryConstructor!!.apply { isAccessible = true }
            val args = constructor.parameters
                .filter { it.name == "name" || attrs.containsKey(it.name) }
                .associateWith { if (it.name == "name") name else attrs[it.name] }
            return constructor.callBy(args) as UniLayer
        }
    }
}

/** A layer of an op that has no class of its own: its own attributes stand in specialAttr. */
class UniLayerWildcard(
    name: String,
    override val op: String,
    val specialAttr: Map<String, Any?>,
    outShapes: List<Shape> = emptyList(),
    outDtypes: List<Dtype> = emptyList(),
    history: List<String> = emptyList(),
    extendedAttr: Map<String, Any?> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr.filterValues { it != null } as Map<String, Any>) {
    companion object : UniLayerProperties()
}

class UniLayerPlaceholder(
    name: String,
    outShapes: List<Shape> = emptyList(),
    outDtypes: List<Dtype> = emptyList(),
    history: List<String> = emptyList(),
    extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : UniLayerProperties() {
        override val inputNames = emptyList<String>()
    }
}

class UniLayerOutput(
    name: String,
    outShapes: List<Shape> = emptyList(),
    outDtypes: List<Dtype> = emptyList(),
    history: List<String> = emptyList(),
    extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : UniLayerProperties() {
        override val outputNames = emptyList<String>()
    }
}

/** A constant tensor; its dtype is that of its output. */
class UniLayerConst(
    name: String,
    val floatData: List<Float>,
    outShapes: List<Shape> = emptyList(),
    outDtypes: List<Dtype> = emptyList(),
    history: List<String> = emptyList(),
    extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    val dtype: Dtype get() = outDtypes.first()

    companion object : UniLayerProperties() {
        override val inputNames = emptyList<String>()
    }
}

/** A relu, clipped at [clippingValue]; Float.MAX_VALUE means no clipping. */
class UniLayerRelu(
    name: String,
    val clippingValue: Float = Float.MAX_VALUE,
    outShapes: List<Shape> = emptyList(),
    outDtypes: List<Dtype> = emptyList(),
    history: List<String> = emptyList(),
    extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : UniLayerProperties()
}

class UniLayerRelu6(
    name: String,
    outShapes: List<Shape> = emptyList(),
    outDtypes: List<Dtype> = emptyList(),
    history: List<String> = emptyList(),
    extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : UniLayerProperties()
}

class UniLayerPad(
    name: String,
    val constantValues: Float = 0f,
    outShapes: List<Shape> = emptyList(),
    outDtypes: List<Dtype> = emptyList(),
    history: List<String> = emptyList(),
    extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : UniLayerProperties()
}

class UniLayerMatmul(
    name: String,
    outShapes: List<Shape> = emptyList(),
    outDtypes: List<Dtype> = emptyList(),
    history: List<String> = emptyList(),
    extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : UniLayerProperties() {
        override val inputNames = listOf("a", "b")
    }
}
