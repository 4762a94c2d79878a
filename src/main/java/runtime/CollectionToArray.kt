package runtime

private val EMPTY_ARRAY = emptyArray<Any?>()

/**
 * Copies by iterating rather than trusting size, so the result holds exactly the elements the
 * iterator produced.
 */
internal fun Collection<*>.collectionToArray(): Array<Any?> {
    val size = size
    if (size == 0) return EMPTY_ARRAY

    val r = iterator()
    if (!r.hasNext()) return EMPTY_ARRAY

    var result = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = r.next()
        if (i >= result.size) {
            // check if there're more elements
            if (!r.hasNext()) return result
            // grow array
            var newSize = (i * 3 + 1) ushr 1
            // Grow by half plus one (i = 10 gives 15); on Int overflow, cap just below
            // Int.MAX_VALUE.
            if (newSize <= i) { // overflow
                if (i >= Int.MAX_VALUE - 2) {
                    // no room left to grow
                    throw OutOfMemoryError()
                }
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else if (!r.hasNext()) { // collection fully traversed, return constructed array
            // The iterator ran out before size, so trim to the i elements actually read.
            return result.copyOf(i)
        }
    }
}

@Suppress("UNCHECKED_CAST")
internal fun <T> Collection<*>.collectionToArray(array: Array<T>): Array<T> {
    var result = array as Array<Any?>
    val size = size
    if (size == 0) {
        // A null in slot 0 tells the caller the given array holds no elements.
        if (result.isNotEmpty()) result[0] = null
        return array
    }
    val r = iterator()
    if (!r.hasNext()) {
        if (result.isNotEmpty()) result[0] = null
        return array
    }
    if (size > result.size) {
        // Too small: allocate a new array of the same component type, leaving the caller's array
        // untouched.
        result = java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }
    var i = 0
    while (true) {
        result[i++] = r.next()
        if (i >= result.size) {
            // check if there're more elements
            if (!r.hasNext()) {
                return result as Array<T>
            }
            // grow array
            var newSize = (i * 3 + 1) ushr 1
            if (newSize <= i) { // overflow
                if (i >= Int.MAX_VALUE - 2) {
                    // no room left to grow
                    throw OutOfMemoryError()
                }
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else if (!r.hasNext()) { // collection fully traversed, return constructed array
            // Only reached with i < result.size, so the terminator slot always exists.
            if (result === array) {
                // mark the end of the elements in the given array
                result[i] = null
                return result as Array<T>
            }
            return result.copyOf(i) as Array<T>
        }
    }
}
