package a8

import j8.Random

/**
 * Holds the shared instance in a; b() gives the default source, a Random backed by a per-thread
 * java.util.Random.
 */
open class b_2 {
    open fun b(): Random = j8.b_2()

    companion object {
        @JvmField
        val a: b_2 = b_2()
    }
}
