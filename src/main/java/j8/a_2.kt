package j8

/**
 * A Random that draws every value from the java.util.Random that d() returns.
 */
abstract class a_2 : Random() {
    abstract fun d(): java.util.Random

    override fun nextInt(): Int = d().nextInt()

    /**
     * A value in 0 until n.
     */
    override fun c(n: Int): Int = d().nextInt(n)
}
