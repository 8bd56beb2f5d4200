/*
 * Runtime exception whose message is built by the companion text function from an error template
 * and optional details.
 */
package kgraph

open class KGraphException(val msg: KErrorMsg, val details: String? = null, throwable: Throwable? = null) :
  RuntimeException(text(msg, details), throwable) {
  override fun toString(): String {
    return "KGraphException: " + message
  }

  companion object {
    fun text(msg: KErrorMsg, details: String? = null): String {
      var out = msg.text
      if (details != null) {
        // Templates holding $1 have details split on '|' into $1, $2 and so on, so "a|b" turns "x
        // $1 y $2" into "x a y b"; other templates get ": details" appended.
        if (msg.text.contains("$1"))
          details.split('|').forEachIndexed { i, t ->
            out = out.replace("\$" + (i + 1), t)
          }
        else {
          out += ": $details"
        }
      }
      return out
    }
  }
}
