/*
 * Runtime exception whose text is the string form of an ErrorMessage.
 */
package obvelia.logging

import message.ErrorMessage

class ConvUnexpected(errorMessage: ErrorMessage) : RuntimeException(errorMessage.toString()) {
    constructor(errorCode: sdsplogger.ErrorCode, text: String) : this(ErrorMessage(errorCode, text))
}
