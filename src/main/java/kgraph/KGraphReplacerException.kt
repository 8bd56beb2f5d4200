/*
 * Exception for a failing replacer that keeps the replacer's name and the failing graph, and
 * prefixes the details with that name.
 */
package kgraph

import kgraph.replacer.Replacer

class KGraphReplacerException(val replacerName: String, val failingGraph: BaseGraph<*, *, *>, details: String) : KGraphException(ReplacerErrorMsg, "$replacerName: $details"){
  constructor(replacer: Replacer<*, *, *>, failingGraph: BaseGraph<*, *, *>, details: String) : this(replacer::class.simpleName!!, failingGraph, details)
}
