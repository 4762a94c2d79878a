/*
 * Exposes one compile-time switch; isEnabled always returns false.
 */
package app.settings

object FeatureFlags {
    private const val ENABLED = false

    fun isEnabled(): Boolean = ENABLED
}
