package sydaLix

import kotlin.jvm.JvmStatic
import kotlin.reflect.full.companionObjectInstance

import sdsplogger.orFail

import uni.model.model.UniLayerProperties
import uni.model.model.uni.layer.UniLayer

/**
 * Calculate the input and output names for various layers
 */
object SydaLix {

    /**
     * Calculate the input names for the given layer.
     * This uses hand-written code to check the specific information for certain layers, and other layers use the generic static fields
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun getInputNames(layer: UniLayer): List<String> =
        (getSydaLixNamesCalculator(layer) as SydaLixNamesCalculator<UniLayer>).calcInputNames(layer)

    /**
     * Calculate the output names for the given layer.
     * This uses hand-written code to check the specific information for certain layers, and other layers use the generic [GenericCalculator]
     * We validate that the number of names matches the number of output shapes of the layer
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun getOutputNames(layer: UniLayer): List<String> =
        (getSydaLixNamesCalculator(layer) as SydaLixNamesCalculator<UniLayer>).calcOutputNames(layer).apply {
            (this.size == layer.outShapes.size).orFail {
                "layer ${layer.name} should have ${this.size} outputs but has ${layer.outShapes.size}"
            }
        }

    /**
     * L lets an entry target a specific layer subtype. Callers cast it to UniLayer, so a
     * mismatched entry fails only when it is called.
     */
    private interface SydaLixNamesCalculator<L : UniLayer> {
        fun calcInputNames(layer: L): List<String>
        fun calcOutputNames(layer: L): List<String>
    }

    /**
     * Layers that calculate their own input and output names
     */
    interface CalculableLayer {
        /** Calculate the names of each input to [this]. */
        fun calcInputNames(): List<String>

        /** Calculate the name of each output of [this]. */
        fun calcOutputNames(): List<String>
    }

    /**
     * Lookup is by op name, and an op without an entry falls back to GenericCalculator. An entry
     * here overrides both CalculableLayer and companion names.
     */
    private fun getSydaLixNamesCalculator(uniLayer: UniLayer): SydaLixNamesCalculator<*> =
        map[uniLayer.op] ?: GenericCalculator

    private object GenericCalculator : SydaLixNamesCalculator<UniLayer> {
        override fun calcInputNames(layer: UniLayer): List<String> {
            // CalculableLayer is checked first, so names computed per instance win over the
            // class-wide companion names.
            return when (layer) {
                is CalculableLayer -> {
                    layer.calcInputNames()
                }
                else -> {
                    // Any other layer class must have a companion object implementing
                    // UniLayerProperties. If it has no companion, or a different one, this cast
                    // fails at runtime.
                    val companion = layer::class.companionObjectInstance as UniLayerProperties
                    companion.inputNames
                }
            }
        }

        override fun calcOutputNames(layer: UniLayer): List<String> {
            return when (layer) {
                is CalculableLayer -> {
                    layer.calcOutputNames()
                }
                else -> {
                    val companion = layer::class.companionObjectInstance as UniLayerProperties
                    companion.outputNames
                }
            }
        }
    }

    /**
     * This ignores the layer argument and returns the same lists for every layer of its op.
     */
    private class FixedValues<L: UniLayer>(
        val inputNames: List<String>,
        val outputNames: List<String>
    ) : SydaLixNamesCalculator<L> {
        override fun calcInputNames(layer: L): List<String> = inputNames
        override fun calcOutputNames(layer: L): List<String> = outputNames
    }

    private val map: Map<String, SydaLixNamesCalculator<*>> = mapOf(
        "Abs" to FixedValues<UniLayer>(
            listOf("input"),
            listOf("")
        ),
    )
}
