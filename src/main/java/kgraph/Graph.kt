/*
 * Holds a directed graph as node and edge lists and rejects, at construction, any edge that does
 * not run from an earlier to a later node in list order. Derived whole-graph values such as node
 * indices are cached in attributes, keyed by property identifiers. Per-node values such as in- and
 * out-edges are cached in an identity-keyed map, and each is computed on first request. Validation
 * passes the graph to the validators from spec and collects their findings in errors, which are
 * read back through problems and validationErrors.
 */
package kgraph

import java.util.IdentityHashMap
import java.util.LinkedHashMap

/**
 * Directed graph formed by nodes and edges, whose nodes are in topological order.
 */
abstract class Graph<N, E : Edge<N, E>, G : Graph<N, E, G, B>, B : BaseGraphBuilder<N, E, G, B>> internal constructor(
    final override val nodes: List<N>,
    final override val edges: List<E>,
    val spec : GraphSpecifics<G>,
    private val attributes : MutableMap<PropertyIdentifier<*>, Any> = LinkedHashMap(),
    private val nodeAttributes : IdentityHashMap<N, MutableMap<PropertyIdentifier<*>, Any>> = IdentityHashMap(),
) : BaseGraph<N, E, G> {

  val isTopologicallyOrdered : Boolean
      get() {
        val indices = nodeIndices()
        // Strict less-than means a self-loop fails too: with nodes [a, b], a→b passes (0 < 1) but
        // b→a and a→a do not.
        return edges.all { indices.getValue(it.from) < indices.getValue(it.to) }
      }

  fun nodeIndices() : Map<N, Int> = getOrCompute(NodeIndicesProperty())

  fun <T> getValue(key : GraphProperty<T>) = attributes[key] as T?

  fun <T : Any> setValue(key : GraphProperty<T>, value : T) {
    attributes[key] = value
  }

  fun <T : Any> getOrCompute(key: CalculatedProperty<T, G>) =
      attributes.computeIfAbsent(key) { key.calc(this as G) } as T

  fun <T> getNodeValue(node : N, key : NodeProperty<T>) : T? = nodeAttributes[node]?.get(key) as T?

  fun <T : Any> setNodeValue(node : N, key : NodeProperty<T>, value : T) {
    nodeAttributes.computeIfAbsent(node) { mutableMapOf() }[key] = value
  }


  fun <T : Any> getOrComputeNode(node : N, key: CalculatedNodeProperty<T, N, G>) : T =
      nodeAttributes.computeIfAbsent(node) { mutableMapOf() }.let {
        // Checks containsKey before computing, so each node and key pair is calculated at most
        // once per graph.
        if (it.containsKey(key)) it.get(key) as T else {
          val value = key.calc(this as G, node)
          it[key] = value
          value
        }
      }

  val problems get() = errors

  init {
    // Runs during construction, so an out-of-order graph throws before the instance can be used.
    gRequire(isTopologicallyOrdered, "graph is not topologically ordered")
  }

  protected val errors = ErrorCollector()

  internal fun addProblems(problems: ErrorCollector) {
    errors.add(problems)
  }

  fun validationErrors() = errors.getErrors()

  override fun toString() = "some graph"


  val isSingleNodeGraph : Boolean
    get() = nodes.size == 1 && edges.isEmpty()

  override fun equals(other: Any?): Boolean =
      this === other || other is Graph<*, *, *, *> && other.nodes == this.nodes && other.edges == this.edges

  override fun hashCode(): Int = nodes.hashCode() + 13 * edges.hashCode()

  fun validate() =
      runValidation(*spec.validators.toTypedArray())

  fun runValidation(vararg vs : Validator<G>) {
    for (validator in vs) {
      errors.add(validator.test(this as G))
    }
  }

  abstract fun toBuilder() : B
  abstract fun emptyBuilder() : B

  /**
   * Converting to a set collapses parallel edges from the same node into one entry.
   */
  override fun inNodes(node: N): Set<N> = inEdges(node).map { it.from }.toSet()

  override fun outNodes(node: N): Set<N> = outEdges(node).map { it.to }.toSet()

  /**
   * Identifies in-coming edges to a given node.
   */
  fun inEdges(node: N): List<E> = getOrComputeNode(node, InEdgesProperty())

  /**
   * Identifies out-going edges from a given node.
   */
  fun outEdges(node: N): List<E> = getOrComputeNode(node, OutEdgesProperty())
}

typealias GraphAttributes = MutableMap<PropertyIdentifier<*>, Any>

/**
 * Keyed by node identity.
 */
typealias NodeAttributes<N> = IdentityHashMap<N, MutableMap<PropertyIdentifier<*>, Any>>

/**
 * Throws a [KGraphException] of kind [GraphValidationError] with [details] unless [condition] holds.
 */
fun gRequire(condition: Boolean, details: String) {
    if (!condition) throw KGraphException(GraphValidationError, details)
}

/**
 * Like the other form, but [details] is evaluated only when [condition] fails.
 */
inline fun gRequire(condition: Boolean, details: () -> String) {
    if (!condition) throw KGraphException(GraphValidationError, details())
}
