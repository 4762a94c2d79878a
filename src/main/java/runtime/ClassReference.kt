/*
 * Wraps a Java class; equality and hashing use only jClass, so moduleName never affects
 * comparison.
 */
package runtime

class ClassReference(
    override val jClass: Class<*>,
    private val moduleName: String
) : ClassContainer {

    override fun equals(other: Any?) =
        other is ClassReference && jClass == other.jClass

    override fun hashCode(): Int =
        jClass.hashCode()

    override fun toString(): String =
        jClass.toString() + " (Kotlin reflection is not available)"
}
