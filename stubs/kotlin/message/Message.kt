// Stand-in for the message package of the sdsplogger logging library that the project uses; only the members the project calls.
package message

import sdsplogger.ErrorCode

enum class Severity { TRACE, DEBUG, INFO, WARN, ERROR }

/**
 * Reads as "code: text", or the text alone when the code is empty.
 */
open class Message(val severity: Severity, val code: String, val text: String) {
    override fun toString() = if (code.isEmpty()) text else "$code: $text"
}

class DebugMessage(code: String, text: String) : Message(Severity.DEBUG, code, text)

class InfoMessage(code: String, text: String) : Message(Severity.INFO, code, text)

class WarnMessage(code: String, text: String) : Message(Severity.WARN, code, text)

/**
 * Takes the code of the ErrorCode, or its return value when it has no code.
 */
class ErrorMessage(val errorCode: ErrorCode, text: String) :
    Message(Severity.ERROR, errorCode.code ?: errorCode.returnValue.toString(), text)
