/*
 * Maps each theme to one of three style resources: the default, the no-action-bar and the
 * wallpaper variant. Each getter is an exhaustive when over all three constants, so adding a
 * constant means extending every getter.
 */
package app.settings

import com.selvetor.atlas.R

enum class Theme {
    DARK, LIGHT, BLACK;


    val style: Int
        get() {
            return when (this) {
                BLACK -> R.style.AppTheme_Black
                LIGHT -> R.style.AppTheme_Light
                DARK -> R.style.AppTheme
            }
        }

    val noActionBarStyle: Int
        get() {
            return when (this) {
                BLACK -> R.style.AppTheme_Black_NoActionBar
                LIGHT -> R.style.AppTheme_Light_NoActionBar
                DARK -> R.style.AppTheme_NoActionBar
            }
        }

    val wallpaperStyle: Int
        get() {
            return when (this) {
                BLACK -> R.style.AppTheme_Black_Wallpaper
                LIGHT -> R.style.AppTheme_Light_Wallpaper
                DARK -> R.style.AppTheme_Wallpaper
            }
        }
}
