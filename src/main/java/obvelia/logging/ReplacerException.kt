/*
 * A runtime exception that carries an arbitrary failingGraph object alongside its message and
 * cause.
 */
package obvelia.logging

class ReplacerException(msg: String,
                        val failingGraph: Any?,
                        cause: Throwable?
) : RuntimeException(msg, cause)
