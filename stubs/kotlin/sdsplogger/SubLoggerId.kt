// Stand-in for the sdsplogger logging library that the project uses; only the members the project calls.
package sdsplogger

import progress.model.ProgressDuration

interface SubLoggerId {
    fun id(): String
    fun duration(): ProgressDuration
}
