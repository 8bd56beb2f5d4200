/*
 * Stage base that takes its warningOnly flag as a constructor argument.
 */
package kgraph.replacer

import kgraph.Graph

abstract class FreeValidationStage<G: Graph<*, *, G, *>>(override val warningOnly: Boolean): Stage<G>
