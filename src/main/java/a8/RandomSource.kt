package a8

import j8.Random

/**
 * Holds the shared instance; defaultRandom() gives the default source, a Random backed by a
 * per-thread java.util.Random.
 */
open class RandomSource {
    open fun defaultRandom(): Random = j8.PerThreadRandom()

    companion object {
        @JvmField
        val instance: RandomSource = RandomSource()
    }
}
