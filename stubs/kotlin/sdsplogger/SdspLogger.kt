// Stand-in for the sdsplogger logging library that the project uses; only the members the project calls.
package sdsplogger

import message.Message
import message.Severity
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.Logger

/**
 * Writes to the log4j logger of its name, only at or above the level of the builder that made it.
 */
open class SdspLogger internal constructor(
    val name: String,
    internal val builder: SdspLoggerFactory.LogBuilder
) {
    private val log4j: Logger = builder.log4jLogger(name)

    fun message(msg: Message) = write(msg.severity, msg.code, msg.text)

    fun debug(text: String) = write(Severity.DEBUG, null, text)

    fun info(text: String) = write(Severity.INFO, null, text)

    internal fun write(severity: Severity, code: String?, text: String) {
        if (!builder.isEnabled(severity)) return
        log4j.log(severity.toLevel(), builder.format(severity, code, text))
    }
}

internal fun Severity.toLevel(): Level = when (this) {
    Severity.TRACE -> Level.TRACE
    Severity.DEBUG -> Level.DEBUG
    Severity.INFO -> Level.INFO
    Severity.WARN -> Level.WARN
    Severity.ERROR -> Level.ERROR
}
