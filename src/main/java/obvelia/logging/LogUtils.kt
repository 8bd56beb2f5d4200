/*
 * Turns an exception into text: its message ("null" when absent), a newline, then its stack trace.
 */
package obvelia.logging

object LogUtils {
    @JvmStatic
    fun stackTrace(e: Exception): String = e.stackTraceToString()

    @JvmStatic
    fun exception(e: Exception): String {
        val msg = e.message
        val stackTrace = stackTrace(e)
        return msg + "\n" + stackTrace
    }
}
