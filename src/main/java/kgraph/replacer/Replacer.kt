/*
 * Declares one operation that yields a new graph of type G.
 */
package kgraph.replacer

import kgraph.Edge
import kgraph.Graph

interface Replacer<N, E : Edge<N, E>, G : Graph<N, E, G, *>> {
    fun replace(): G
}
