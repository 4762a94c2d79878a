package app.util

import android.app.Activity
import android.view.WindowManager

object WindowColors {
    fun applyStatusBarColor(activity: Activity, color: Int) {
        val window = activity.window
        // The bar colour is only drawn when the window draws the system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }

    fun applyNavigationBarColor(activity: Activity, color: Int) {
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.navigationBarColor = color
    }
}
