package kgraph

/**
 * The kind of a graph error: a short code and a title. A title holding $1, $2, ... is filled from
 * the details of a [KGraphException].
 */
open class KErrorMsg(val code: String, val text: String)
