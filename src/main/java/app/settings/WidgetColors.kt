/*
 * Works out the colors a widget draws with. They come from the stored text, background and
 * transparency values, or, when dynamic color is on, from system palette colors chosen by the
 * current night mode. The stored values are copied at construction into public vars, while the
 * dynamic flag is read again from Preferences on every call. The title, date, time and subtitle
 * colors all delegate to getTextColor.
 */
package app.settings

import android.content.Context
import app.util.ColorMath

class WidgetColors(private val config: Preferences) {
    var textColor: Int
    var bgColor: Int
    var bgTrans: Int

    init {
        textColor = config.widgetTextColor
        bgColor = config.widgetBgColor
        bgTrans = config.widgetBgTrans
    }

    /**
     * The chosen base color is always passed with bgTrans to ColorMath.withAlpha, so transparency
     * also applies in dynamic mode.
     */
    fun getBackgroundColor(context: Context): Int {
        return ColorMath.withAlpha(
            if (config.isWidgetDynamicColor()) {
                if (context.isDarkMode()) {
                    context.resources.getColor(android.R.color.system_neutral2_800)
                } else {
                    context.resources.getColor(android.R.color.system_accent1_50)
                }
            } else {
                bgColor
            }, bgTrans)
    }

    fun getTitleColor(context: Context): Int {
        return getTextColor(context)
    }

    fun getDateColor(context: Context): Int {
        return getTextColor(context)
    }

    fun getTimeColor(context: Context): Int {
        return getTextColor(context)
    }

    fun getSecondaryColor(context: Context): Int {
        return if(config.isWidgetDynamicColor()) {
            if (context.isDarkMode()) {
                context.resources.getColor(android.R.color.system_neutral1_50)
            } else {
                context.resources.getColor(android.R.color.system_neutral1_900)
            }
        }
        else if (ColorMath.isDarkColor(bgColor)) {
            ColorMath.screenColors(getTextColor(context), 197971148)
        } else {
            ColorMath.multiplyColors(getTextColor(context), 16777215 - 13421772)
        }
    }

    fun getSubtitleColor(context: Context): Int {
        return getTextColor(context)
    }

    fun getTextColor(context: Context): Int {
        if (config.isWidgetDynamicColor()) {
            if (context.isDarkMode()) {
                return context.resources.getColor(android.R.color.system_accent1_200)
            } else {
                return context.resources.getColor(android.R.color.system_accent1_600)
            }
        }
        else {
            return textColor
        }
    }
}
