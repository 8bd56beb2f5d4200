/*
 * Gathers flags, validators and attributes through chained calls, and build then hands them to
 * GraphSpecifics.
 */
package kgraph

class SpecificsBuilder<G : Graph<*, *, G, *>>(
    var throwExceptionOnError: Boolean = true,
    var breakOnVerificationErrors: Boolean = true,
    val validators: MutableSet<Validator<G>> = mutableSetOf<Validator<G>>(),
    val attributes: MutableMap<PropertyIdentifier<*>, Any> = mutableMapOf<PropertyIdentifier<*>, Any>()
) {
    fun build(): GraphSpecifics<G> =
        GraphSpecifics(throwExceptionOnError, breakOnVerificationErrors, validators, attributes)

    /**
     * Putting the same key again replaces the earlier value, and apply returns this builder so
     * calls can be chained.
     */
    fun <T : Any> with(key: Property<T>, attr: T): SpecificsBuilder<G> = apply { attributes.put(key, attr) }

    /**
     * Validators are held in a set, so adding an equal validator twice keeps only one.
     */
    fun with(vararg vs: Validator<G>): SpecificsBuilder<G> = apply { this.validators.addAll(vs) }
}
