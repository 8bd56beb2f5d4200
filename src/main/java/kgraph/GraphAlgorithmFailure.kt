package kgraph

/**
 * One shared instance stands for every failure of a graph algorithm, such as a topological sort.
 */
object GraphAlgorithmFailure : KErrorMsg("GAF", "BaseGraph algorithm failure")
