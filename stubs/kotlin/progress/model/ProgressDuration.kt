// Stand-in for the progress model of the sdsplogger logging library that the project uses; only the members the project calls.
package progress.model

enum class ProgressDuration { INSTANT, STANDARD }
