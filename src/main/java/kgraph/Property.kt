package kgraph

/**
 * A named key. Keys of the same class and name are equal, so a fresh key finds a value stored
 * under an earlier one.
 */
abstract class Property<T>(val name: String) : PropertyIdentifier<T> {

    override fun equals(other: Any?): Boolean =
        this === other || other is Property<*> && other.javaClass == javaClass && other.name == name

    override fun hashCode(): Int = javaClass.hashCode() * 31 + name.hashCode()
}
