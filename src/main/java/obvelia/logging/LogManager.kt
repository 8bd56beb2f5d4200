/*
 * Routes log messages and progress updates to one selected progress-notifying sub logger, and
 * falls back to a lazily built failure logger when none is selected. A factory must be set, by
 * setSimpleFactory, setTestLogger or the fallback in logger(), before sub loggers are created or
 * shut down, because those paths use factory!!. Sub loggers are registered in loggerMap by id, and
 * setSubLogger picks the current one from there. The terminate and shutdown methods then act on
 * every registered entry.
 */
package obvelia.logging

import message.DebugMessage
import message.ErrorMessage
import message.InfoMessage
import message.Message
import message.Severity
import message.WarnMessage
import org.apache.logging.log4j.Level
import progress.model.ProgressDuration
import progress.presenter.ProgressPresentationStrategy
import progress.view.PlainProgressView
import sdsplogger.ErrorCode
import sdsplogger.SdspLogger
import sdsplogger.SdspLoggerFactory
import sdsplogger.SubLoggerId
import sdsplogger.progress.ProgressNotifierSdspLogger

class LogManager {
    /**
     * Null means no sub logger is selected: logger() then falls back and setProgress does nothing.
     */
    private var currentLogger: Pair<SubLoggerId, ProgressNotifierSdspLogger>? = null

    private var failureLogger: SdspLogger? = null
    var factory: SdspLoggerFactory.LogBuilder? = null

    private val loggerMap = mutableMapOf<SubLoggerId, ProgressNotifierSdspLogger>()
    /**
     * When true, setSubLogger creates and registers a missing logger instead of throwing.
     */
    @JvmField
    var isRelaxed = false

    /**
     * Leaves failureLogger and isRelaxed unchanged.
     */
    fun init() {
        currentLogger = null
        factory = null
        loggerMap.clear()
    }

    /**
     * Returns null and does nothing when no sub logger is selected.
     */
    fun finishCurrent() = currentLogger?.let {
        it.second.progressFinished()
        currentLogger = null
    }

    fun isLoggerInitiated(): Boolean = currentLogger != null

    // without a current sub logger, messages go to a fallback "failure-logger"
    fun logger(): SdspLogger {
        if (!isLoggerInitiated()) {
            if (factory == null) factory = SdspLoggerFactory.progressBarLogBuilder(
                "failure-logger",
                level = Level.INFO,
                progressPresentationStrategy = ProgressPresentationStrategy.TOTAL_AND_LATEST,
                shouldLogToJson = false,
                shouldActuallyDisplayProgressBar = false
            )
            // Asks the factory on every call while nothing is selected; an already set factory is
            // reused, so the failure logger takes its settings.
            val failureLogger = factory!!.sdspLogger("failure-logger")
            this.failureLogger = failureLogger
            return failureLogger
        } else return currentLogger!!.second
    }


    /**
     * Overwrites any logger already registered under the same id and does not select the new one.
     */
    fun addSubLogger(id: SubLoggerId): Pair<SubLoggerId, ProgressNotifierSdspLogger> {
        val newLogger = factory!!.sdspLoggerProgressNotifier(id.id(), "convfe", id.duration())
        loggerMap[id] = newLogger
        return (id to newLogger)
    }

    fun setSubLogger(id: SubLoggerId) {
        // Selecting the current id again is a no-op, so its progress state is kept.
        if (currentLogger != null && id == currentLogger?.first) return
        loggerMap[id]?.let { currentLogger = (id to it) }
            ?: if (isRelaxed) {
                currentLogger = addSubLogger(id)
            } else throw ConvUnexpected(
                ErrorCode.GeneralError,
                "No logger for $id"
            )
    }

    fun setSimpleFactory(context: String, json: Boolean, level: Level) {
        factory = SdspLoggerFactory.progressBarLogBuilder(
            context,
            level,
            ProgressPresentationStrategy.TOTAL_AND_LATEST,
            shouldLogToJson = json,
            shouldActuallyDisplayProgressBar = false,
            progressView = PlainProgressView()
        )
        // Registered loggers are dropped without being terminated, and currentLogger still points
        // at the old one.
        loggerMap.clear()
    }

    fun terminateLogger(entry: ProgressNotifierSdspLogger) = entry.progressTerminated()
    fun terminateAllLoggers() {
        loggerMap.forEach {
            terminateLogger(it.value)
        }
        // currentLogger is not reset here.
        failureLogger = null
        loggerMap.clear()
    }

    fun finishLogger(entry: ProgressNotifierSdspLogger) = entry.progressFinished()
    fun finishAllLoggers() {
        shutdownValidated()
    }

    fun setProgress(
        step: Int,
        total: Int
    ) = currentLogger?.second?.notifyProgress(step, total)

    fun terminateAllLoggersUnchecked() {
        loggerMap.forEach {
            // Clears the stop flag before finishing each logger; entries stay registered.
            it.value.isStopped = false
            it.value.progressFinished()
        }
    }

    fun shutdownLoggers() {
        loggerMap.forEach {
            endLogger(it)
        }
    }

    private fun endLogger(entry: Map.Entry<SubLoggerId, ProgressNotifierSdspLogger>) {
        // Only flags the logger; it stays in loggerMap.
        entry.value.isStopped = true
    }

    fun shutdownValidated() {
        shutdownLoggers()
        factory!!.shutdownValidated()
    }

    fun shutdownUnvalidated() {
        shutdownLoggers()
        factory!!.shutdownUnvalidated()
    }

    fun setTestLogger(json: Boolean, level: Level): ProgressNotifierSdspLogger {
        factory = SdspLoggerFactory.subprocessLogBuilder(
            "test",
            level,
            json,
            shouldActuallyDisplayProgressBar = false
        )
        val builder = createFromId(GlobalTaskId("test", ProgressDuration.STANDARD))
        // Selected directly without entering loggerMap, so the shutdown and terminate methods do
        // not reach it.
        currentLogger = builder
        return builder.second
    }

    private fun createFromId(id: SubLoggerId): Pair<SubLoggerId, ProgressNotifierSdspLogger> =
        (id to factory!!.sdspLoggerProgressNotifier(id.id(), "convfe", id.duration()))

    // for convenience:

    fun isEnabled(severity: Severity): Boolean {
        // False when no factory has been set.
        return factory?.isEnabled(severity) == true
    }

    inline fun measureTime(name: String, severity: Severity = Severity.DEBUG, run: () -> Unit) {
        // logger() is looked up again for the end message, so a sub logger switch inside run
        // redirects it; if run throws, no end message is logged. Example: a start of 1000 and an
        // end of 1250 give "Finished parse in 250 ms".
        logger().message(Message(severity, "COST", "Beginning $name"))
        val startTime = System.currentTimeMillis()
        run()
        val duration = System.currentTimeMillis() - startTime
        logger().message(Message(severity, "COEND", "Finished $name in $duration ms"))
    }

    fun error(msg: ErrorMessage) {
        logger().message(msg)
    }

    fun trace(msg: String, msgCode: String) {
        logger().message(Message(Severity.TRACE, msgCode, msg))
    }

    fun debug(msg: String, msgCode: String) {
        logger().message(DebugMessage(msgCode, msg))
    }

    fun debug(msg: String) {
        logger().debug(msg)
    }

    fun info(msg: String, msgCode: String) {
        logger().message(InfoMessage(msgCode, msg))
    }

    fun info(msg: String) {
        logger().info(msg)
    }

    @JvmOverloads
    fun warn(msg: String, msgCode: String = defaultWarnMsgCode) {
        logger().message(WarnMessage(msgCode, msg))
    }

    fun currentId(): SubLoggerId? {
        return currentLogger?.first
    }
}
