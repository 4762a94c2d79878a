package timezone

/**
 * Supplies the current time for the clocks of the place list.
 */
fun interface ClockSource {
    fun currentTimeMillis(): Long

    companion object {
        /**
         * The device clock.
         */
        val SYSTEM = ClockSource { System.currentTimeMillis() }
    }
}
