package kgraph

/**
 * Collects graph errors, such as those found by validators, in the order they are added.
 */
class ErrorCollector() {
    private val errors = mutableListOf<KGraphException>()

    constructor(msg: KErrorMsg, details: String) : this() {
        errors += KGraphException(msg, details)
    }

    /**
     * A null collector adds nothing.
     */
    fun add(other: ErrorCollector?) {
        if (other != null) errors += other.errors
    }

    fun getErrors(): List<KGraphException> = errors.toList()

    fun hasErrors(): Boolean = errors.isNotEmpty()

    /**
     * One exception of kind [msg], whose details are the details of every collected error, one per
     * line.
     */
    fun asOneError(msg: KErrorMsg): KGraphException =
        KGraphException(msg, errors.joinToString("\n") { it.details ?: it.msg.text })
}
