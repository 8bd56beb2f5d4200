/*
 * Singleton KErrorMsg with the code R_FL and a replacer error title.
 */
package kgraph

object ReplacerErrorMsg : KErrorMsg("R_FL", "BaseGraph Replacer Error")
