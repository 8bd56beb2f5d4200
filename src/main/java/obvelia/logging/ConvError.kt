/*
 * Pairs a return value and code with a base message and can append optional detail, either as a
 * string or wrapped in an ErrorMessage.
 */
package obvelia.logging

import message.ErrorMessage
import sdsplogger.ErrorCode

class ConvError(override val returnValue: Int,
        override val code: String,
                val message: String) : ErrorCode {

    /**
     * The code!! throws if the given code is null.
     */
    constructor(code: sdsplogger.ErrorCode, message: String) : this(code.returnValue, code.code!!, message)

    fun message(additional: String = ""): ErrorMessage {
        return ErrorMessage(this, toString(additional))
    }

    fun toString(additional: String = ""): String {
        // For example, "Bad Argument" with "x" gives "Bad Argument: x", and an empty detail leaves
        // the message unchanged.
        return message + (if (additional.isEmpty()) "" else (": " + additional))
    }
}
