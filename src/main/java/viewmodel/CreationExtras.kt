package viewmodel

/**
 * Container for state required for creating new ViewModels.
 *
 * The [CreationExtras] is an expandable container where data
 * objects can be stored as values and retrieved using their associated [Key]
 * objects.
 *
 * @see MutableCreationExtras
 */
abstract class CreationExtras internal constructor() {
    /**
     * Key under which a value is stored in [CreationExtras].
     */
    interface Key<T>

    /**
     * asMap() returns this map itself, so writes through it change the extras directly.
     */
    private val map = mutableMapOf<Key<*>, Any?>()

    /**
     * Get the value of the extra based on a specific key.
     */
    abstract operator fun <T> get(key: Key<T>): T?

    /**
     * Return a [MutableMap] that contains the elements of the [CreationExtras].
     */
    fun asMap(): MutableMap<Key<*>, Any?> = map

    /**
     * Shared instance with no entries; get always returns null whatever the map holds.
     */
    internal object Empty : CreationExtras() {
        override fun <T> get(key: Key<T>): T? {
            return null
        }
    }
}
