// Stand-in for the sdsplogger logging library that the project uses; only the members the project calls.
package sdsplogger

import message.Severity
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.core.config.Configurator
import progress.model.ProgressDuration
import progress.presenter.ProgressPresentationStrategy
import progress.view.PlainProgressView
import sdsplogger.progress.ProgressNotifierSdspLogger

object SdspLoggerFactory {

    fun progressBarLogBuilder(
        context: String,
        level: Level,
        progressPresentationStrategy: ProgressPresentationStrategy,
        shouldLogToJson: Boolean,
        shouldActuallyDisplayProgressBar: Boolean,
        progressView: PlainProgressView = PlainProgressView()
    ) = LogBuilder(context, level, progressPresentationStrategy, shouldLogToJson,
        shouldActuallyDisplayProgressBar, progressView)

    fun subprocessLogBuilder(
        context: String,
        level: Level,
        shouldLogToJson: Boolean,
        shouldActuallyDisplayProgressBar: Boolean
    ) = LogBuilder(context, level, ProgressPresentationStrategy.TOTAL_AND_LATEST, shouldLogToJson,
        shouldActuallyDisplayProgressBar, PlainProgressView())

    /**
     * Makes loggers that write at or above level. Progress goes to the view when the bar is to be
     * displayed, otherwise it is logged at DEBUG.
     */
    class LogBuilder internal constructor(
        val context: String,
        val level: Level,
        private val strategy: ProgressPresentationStrategy,
        private val json: Boolean,
        private val displayProgress: Boolean,
        private val view: PlainProgressView
    ) {
        private val notifiers = mutableListOf<ProgressNotifierSdspLogger>()

        fun sdspLogger(name: String) = SdspLogger(name, this)

        /**
         * The log4j logger is named "context.id", e.g. "convfe.net-3.parse".
         */
        fun sdspLoggerProgressNotifier(id: String, context: String, duration: ProgressDuration) =
            ProgressNotifierSdspLogger(id, "$context.$id", duration, this).also { notifiers += it }

        fun isEnabled(severity: Severity): Boolean = severity.toLevel().isMoreSpecificThan(level)

        /**
         * Warns through each progress logger of this builder that was neither finished, terminated
         * nor stopped, forgets them all, and returns the ids of those that were not ended.
         */
        fun shutdownValidated(): List<String> {
            val unended = notifiers.filter { !it.isEnded }
            unended.forEach { it.write(Severity.WARN, null, "logger ${it.id} was not ended at shutdown") }
            notifiers.clear()
            return unended.map { it.id }
        }

        fun shutdownUnvalidated() {
            notifiers.clear()
        }

        internal fun showProgress(logger: ProgressNotifierSdspLogger, step: Int, total: Int) {
            val text = strategy.present(step, total)
            if (displayProgress) view.show(logger.id, text)
            else logger.write(Severity.DEBUG, null, "progress $text")
        }

        /**
         * Lets log4j pass this level for the name: a level already more verbose is kept, since
         * each logger filters by its own builder anyway.
         */
        internal fun log4jLogger(name: String): Logger {
            val logger = LogManager.getLogger(name)
            if (!logger.level.isLessSpecificThan(level)) Configurator.setLevel(name, level)
            return logger
        }

        internal fun format(severity: Severity, code: String?, text: String): String =
            if (json) "{\"severity\":\"$severity\",\"code\":${code?.let { jsonString(it) }},\"text\":${jsonString(text)}}"
            else if (code.isNullOrEmpty()) text
            else "$code: $text"

        private fun jsonString(s: String): String = buildString {
            append('"')
            for (c in s) when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }
    }
}
