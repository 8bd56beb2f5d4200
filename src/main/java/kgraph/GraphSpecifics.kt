/*
 * Holds the settings a graph is checked against: two error-handling flags, a validator set and
 * typed attributes. Each change method goes through with, which copies the state into a
 * SpecificsBuilder, applies the edit and builds a new instance, leaving the receiver unchanged.
 */
package kgraph

data class GraphSpecifics<G : Graph<*, *, G, *>>(
  val throwExceptionOnError: Boolean,
  val breakOnVerificationErrors: Boolean,
  val validators: Set<Validator<G>>,
  private val attributes: MutableMap<PropertyIdentifier<*>, Any> = mutableMapOf(),
) {
  /**
   * Defaults to not throwing but breaking on verification errors; duplicate validators collapse
   * into one set entry.
   */
  constructor(vararg vs: Validator<G>) : this(false, true, setOf(*vs))

  fun <T : Any> getAttribute(key: SpecProperty<T, *>): T {
    return key.of(attributes)
  }

  fun toBuilder() = SpecificsBuilder(
    throwExceptionOnError,
    breakOnVerificationErrors,
    validators.toMutableSet(),
    attributes.shallowCopy()
  )

  fun with(change: SpecificsBuilder<G>.() -> Unit): GraphSpecifics<G> {
    val builder = toBuilder()
      .apply(change)
    return builder.build()
  }

  /**
   * Both error flags are kept as they are.
   */
  fun withNoChecks() = with {
    attributes.clear()
    validators.clear()
  }

  fun allow(prop: SpecProperty<GraphStateLenience, in G>) = with {
    attributes[prop] = GraphStateLenience.ALLOW
  }
  fun reject(prop: SpecProperty<GraphStateLenience, in G>) = with {
    attributes[prop] = GraphStateLenience.REJECT
  }

  fun without(validatorName: String) = with {
    validators.removeIf { it.validatorName == validatorName }
  }

  fun <T : Any> with(prop: SpecProperty<T, in G>, value: T?) = with {
    attributes.putOrRemove(prop, value)
  }

  fun with(validator: Validator<G>) = with {
    validators += validator
  }
}

fun GraphSpecifics<*>.allows(prop: SpecProperty<GraphStateLenience, *>): Boolean =
  getAttribute(prop) == GraphStateLenience.ALLOW

fun GraphSpecifics<*>.rejects(prop: SpecProperty<GraphStateLenience, *>): Boolean =
  getAttribute(prop) == GraphStateLenience.REJECT
