/*
 * Wraps an Int counter that increase and decrease change in place, while inc returns a new wrapper
 * one higher.
 */
package kgraph

class MutableInteger(var i: Int = 0) {
    inline fun inc() = MutableInteger(i + 1)

    fun increase(): Int = ++i

    fun decrease(): Int = --i

    override fun toString(): String = i.toString()

    override fun equals(other: Any?): Boolean = other is MutableInteger && i == other.i
    override fun hashCode(): Int {
        return i
    }
}
