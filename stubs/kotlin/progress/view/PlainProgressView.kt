// Stand-in for the progress view of the sdsplogger logging library that the project uses; only the members the project calls.
package progress.view

import java.io.PrintStream

/**
 * Prints one line per update, e.g. "load: 3/10".
 */
class PlainProgressView(private val out: PrintStream = System.out) {
    fun show(name: String, progress: String) = out.println("$name: $progress")
}
