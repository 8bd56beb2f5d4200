/*
 * Holds shared ConvError values and ConvRequire checks that call fail on the error when a
 * condition is false.
 */
package obvelia.logging

import obvelia.common.ExitCodes

/**
 * The lambda runs only when the check fails, so detail text is built only then.
 */
fun ConvRequire(condition: Boolean, error: ConvError, additional: () -> String) {
    if(!condition) error.fail(error.toString(additional()))
}

fun ConvRequire(condition: Boolean, error: ConvError, additional: String = "") = ConvRequire(condition, error){additional}

/**
 * Shares its name with the value below, but prefixes the given detail.
 */
fun DspAdvisorError(additional: String) = ConvError(ExitCodes.DspAdvisorError, "DspAdvisorError: " + additional)

@JvmField
val FlnConvError = ConvError(13, "FLNE", "Fln Conv Error")


@JvmField
val SchedulerISMError = ConvError(ExitCodes.InsufficientMemory.returnValue, ExitCodes.InsufficientMemory.code.toString(),
    "Insufficient Memory for Scheduling")

@JvmField
val DspAdvisorError = ConvError(ExitCodes.DspAdvisorError, "DspAdvisorError")

@JvmField
val FeModelError = ConvError(1, "FEME", "Fe Model Error")

/**
 * BadArgumentError and ReplacerError both return 2 and differ only in code and message.
 */
@JvmField
val BadArgumentError = ConvError(2, "ARGE" , "Bad Argument")

@JvmField
val ReplacerError = ConvError(2, "REER" , "Replacer Error")
