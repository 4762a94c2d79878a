/*
 * Gives each thread its own lazily created java.util.Random, returned from impl().
 */
package j8

class PerThreadRandom : PlatformRandom() {

    private val implStorage = object : ThreadLocal<java.util.Random>() {
        override fun initialValue(): java.util.Random = java.util.Random()
    }

    override fun impl(): java.util.Random = implStorage.get()
}
