/*
 * Treats only UI_MODE_NIGHT_YES as dark; an undefined or any other night mode reads as light.
 */
package app.settings

import android.content.Context
import android.content.res.Configuration

fun Context.isDarkMode(): Boolean {
    return when(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        Configuration.UI_MODE_NIGHT_NO -> false
        Configuration.UI_MODE_NIGHT_YES -> true
        else -> {
            false
        }
    }
}
