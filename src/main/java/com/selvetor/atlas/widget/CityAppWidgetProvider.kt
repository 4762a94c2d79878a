package com.selvetor.atlas.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import app.place.AppDatabase

/**
 * The plain city widget (style 0). The other providers differ only in the style CityPickerActivity
 * stores for them, so they share this drawing.
 */
open class CityAppWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            draw(context, appWidgetManager, id)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        draw(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            AppDatabase.getInstance(context).deleteWidget(id)
        }
    }

    companion object {
        /**
         * A widget whose configuration was not saved has no row and is left as it is.
         */
        fun draw(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val widget = AppDatabase.getInstance(context).getWidget(appWidgetId) ?: return
            appWidgetManager.updateAppWidget(appWidgetId, widget.buildRemoteViews(context, appWidgetManager.getAppWidgetOptions(appWidgetId)))
        }
    }
}

class RetroCityAppWidgetProvider : CityAppWidgetProvider()

class VerticalCityAppWidgetProvider : CityAppWidgetProvider()

class ListItemCityAppWidgetProvider : CityAppWidgetProvider()

class RetroHorizontalCityAppWidgetProvider : CityAppWidgetProvider()

class DualCityAppWidgetProvider : CityAppWidgetProvider()
