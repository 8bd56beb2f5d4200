/*
 * Base for graph checks whose default name comes from the subclass name.
 */
package kgraph

import kotlin.reflect.KClass

abstract class Validator<G : BaseGraph<*, *, G>> {

    companion object {
        private val regex = "([A-Za-z])(.+)Validator".toRegex()
        /**
         * For example, UniquenessValidator becomes uniqueness: the first letter is lowercased and
         * the Validator suffix dropped. Names that do not match, such as a bare Validator, stay
         * unchanged.
         */
        fun simpleName(clazz: KClass<out Any>): String =
            clazz.simpleName!!.let { regex.matchEntire(it)?.let { m ->
                m.groups[1]?.value?.lowercase() + m.groups[2]?.value
            } ?: clazz.simpleName!! }

    }

    open val validatorName: String = simpleName(this::class)

    /**
     * Returns null when the graph passes, otherwise an ErrorCollector describing the failure.
     */
    abstract fun test(graph: G): ErrorCollector?

    override fun toString(): String = validatorName
}
