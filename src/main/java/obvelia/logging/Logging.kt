/*
 * Holds the shared LogManager instance and the default message codes.
 */
package obvelia.logging

const val defaultMsgCode: String = "FEGE"
const val defaultWarnMsgCode: String = "FEGW"

@JvmField
val Logger: LogManager = LogManager()
