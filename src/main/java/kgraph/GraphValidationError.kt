/*
 * Single error message object reported when graph validation fails.
 */
package kgraph

object GraphValidationError : KErrorMsg("GVE", "BaseGraph validation failure")
