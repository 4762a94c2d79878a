package app.util

/**
 * Receives the result of a load. onPlacesLoaded may be called more than once; onDone follows the
 * load.
 */
interface Callback<T> {
    fun onPlacesLoaded(result: T)

    fun onDone()

    /**
     * Ignores the result, for callers that only want the load to happen.
     */
    class NoOpCallback<T> : Callback<T> {
        override fun onPlacesLoaded(result: T) {}

        override fun onDone() {}
    }
}
