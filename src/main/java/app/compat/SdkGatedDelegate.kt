/*
 * Chooses which Strategy create returns: ModernStrategy from API level 34 on, otherwise the
 * BaseFactory default.
 */
package app.compat

import app.factory.BaseFactory
import app.modern.ModernStrategy
import app.strategy.Strategy

open class SdkGatedDelegate : BaseFactory() {
    private fun isAtLeast(apiLevel: Int): Boolean =
        SdkVersionHolder.sdkInt?.let { it >= apiLevel } ?: true

    override fun create(): Strategy =
        if (isAtLeast(34)) {
            ModernStrategy()
        } else {
            super.create()
        }

    object SdkVersionHolder {
        @JvmField
        val sdkInt: Int? = runCatching {
            val versionClass = Class.forName("android.os.Build\$VERSION")
            (versionClass.getField("SDK_INT").get(null) as? Int)
        }.getOrNull().takeIf { it != null && it > 0 }
    }
}
