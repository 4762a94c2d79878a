package j8

/**
 * A Random that draws every value from the java.util.Random that impl() returns.
 */
abstract class PlatformRandom : Random() {
    abstract fun impl(): java.util.Random

    override fun nextInt(): Int = impl().nextInt()

    /**
     * A value in 0 until n.
     */
    override fun nextInt(n: Int): Int = impl().nextInt(n)
}
