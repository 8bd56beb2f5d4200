// Stand-in for the sdsplogger logging library that the project uses; only the members the project calls.
package sdsplogger

import message.ErrorMessage

/**
 * An error kind: the process return value and a short code. fail throws, so it can stand as an
 * expression of any type.
 */
interface ErrorCode {
    val returnValue: Int
    val code: String?

    fun fail(text: String): Nothing = throw ErrorCodeException(this, text)

    object GeneralError : ErrorCode {
        override val returnValue: Int = 1
        override val code: String = "GENE"
    }
}

/**
 * The message reads as the ErrorMessage of the code and text, e.g. "GENE: no logger".
 */
class ErrorCodeException(val errorCode: ErrorCode, val text: String) :
    RuntimeException(ErrorMessage(errorCode, text).toString())

/**
 * The text is built only when the condition is false.
 */
inline fun Boolean.orFail(text: () -> String) {
    if (!this) ErrorCode.GeneralError.fail(text())
}

fun <T> T.shouldEqual(expected: T): Boolean = this == expected
