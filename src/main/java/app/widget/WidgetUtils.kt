/*
 * Shared widget helpers: a wrapper that adds a tinted background layer before Android 12, readers
 * for the size options the launcher passes, and RemoteViews extensions that call view setters by
 * name. Each setter records a method name and argument that the host applies later by reflection.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import app.settings.Preferences
import app.util.ColorMath
import com.selvetor.atlas.R

/**
 * Below Android 12 the content's own background turns transparent and sits over an image tinted
 * with the preference color at full opacity. The transparency preference then goes to
 * setImageAlpha, where 0 is invisible and 255 opaque. From 12 on, the views are returned
 * unchanged.
 */
fun wrapInBackgroundHolder(remoteViews: RemoteViews, context: Context) = when {
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> {
        remoteViews.setBackgroundColor(R.id.layout_current_holder, Color.TRANSPARENT)
        RemoteViews(context.packageName, R.layout.widget_with_bg_holder).apply {
            val prefs = Preferences.getInstance(context)
            setColorFilter(R.id.img_widget_bg, ColorMath.withAlpha(prefs.widgetBgColor, 255))
            setImageAlpha(R.id.img_widget_bg, prefs.widgetBgTrans)
            removeAllViews(R.id.widget_holder)
            addView(R.id.widget_holder, remoteViews)
        }
    }
    else -> remoteViews
}

/**
 * Bundle.getInt gives 0 when the key is absent, so callers see 0 for a missing size.
 */
val Bundle.minHeight: Int
    get() = getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

val Bundle.minWidth: Int
    get() = getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)

/**
 * The named method must exist on the target view and accept remote calls, or applying the views
 * fails on the host.
 */
fun RemoteViews.setBackgroundColor(viewId: Int, @ColorInt color: Int) {
    setInt(viewId, "setBackgroundColor", color)
}

fun RemoteViews.setBackgroundResource(viewId: Int, @DrawableRes resId: Int) {
    setInt(viewId, "setBackgroundResource", resId)
}

fun RemoteViews.setFormat12Hour(viewId: Int, format: String) {
    setCharSequence(viewId, "setFormat12Hour", format)
}

fun RemoteViews.setFormat24Hour(viewId: Int, format: String) {
    setCharSequence(viewId, "setFormat24Hour", format)
}

fun RemoteViews.setColorFilter(viewId: Int, @ColorInt color: Int) {
    setInt(viewId, "setColorFilter", color)
}

fun RemoteViews.setImageAlpha(viewId: Int, alpha: Int) {
    setInt(viewId, "setImageAlpha", alpha)
}

fun RemoteViews.setTimeZone(viewId: Int, timeZoneId: String) {
    setString(viewId, "setTimeZone", timeZoneId)
}

fun RemoteViews.setViewVisible(viewId: Int, visible: Boolean) {
    setViewVisibility(viewId, if (visible) View.VISIBLE else View.GONE)
}
