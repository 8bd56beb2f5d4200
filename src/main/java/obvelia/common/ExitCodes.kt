package obvelia.common

import sdsplogger.ErrorCode

/**
 * Return values apart from those Errors.kt gives its ConvErrors (1, 2 and 13).
 */
enum class ExitCodes(override val returnValue: Int, override val code: String?) : ErrorCode {
    DspAdvisorError(3, "DSPE"),
    InsufficientMemory(4, "ISME")
}
