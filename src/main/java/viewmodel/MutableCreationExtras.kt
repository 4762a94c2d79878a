package viewmodel

/**
 * Mutable implementation of [CreationExtras].
 *
 * @see CreationExtras
 */
class MutableCreationExtras(initialExtras: CreationExtras = Empty) : CreationExtras() {

    /**
     * Entries are copied once; later changes to initialExtras do not show up here.
     */
    init {
        asMap().putAll(initialExtras.asMap())
    }

    /**
     * Get the value of the extra based on a specific key.
     */
    override operator fun <T> get(key: Key<T>): T? {
        // Unchecked cast: set only stores a T under a Key<T>, so the value is assumed to be a T.
        @Suppress("UNCHECKED_CAST")
        return asMap()[key] as T?
    }

    /**
     * Sets a given value to the extra with the specified key.
     */
    operator fun <T> set(key: Key<T>, t: T) {
        asMap()[key] = t
    }
}
