// Stand-in for the sdsplogger logging library that the project uses; only the members the project calls.
package sdsplogger.progress

import message.Severity
import progress.model.ProgressDuration
import sdsplogger.SdspLogger
import sdsplogger.SdspLoggerFactory

/**
 * A logger for one task that also takes its progress. Once finished, terminated or stopped it
 * ignores progress and further ends; clearing isStopped lets it end again.
 */
class ProgressNotifierSdspLogger internal constructor(
    val id: String,
    name: String,
    val duration: ProgressDuration,
    builder: SdspLoggerFactory.LogBuilder
) : SdspLogger(name, builder) {
    var latestStep: Int? = null
        private set
    var latestTotal: Int? = null
        private set
    var isFinished = false
        private set
    var isTerminated = false
        private set
    var isStopped = false

    val isEnded: Boolean get() = isFinished || isTerminated || isStopped

    fun notifyProgress(step: Int, total: Int) {
        if (isEnded) return
        latestStep = step
        latestTotal = total
        builder.showProgress(this, step, total)
    }

    fun progressFinished() {
        if (isEnded) return
        isFinished = true
        write(Severity.DEBUG, null, "$id finished")
    }

    fun progressTerminated() {
        if (isEnded) return
        isTerminated = true
        write(Severity.DEBUG, null, "$id terminated")
    }
}
