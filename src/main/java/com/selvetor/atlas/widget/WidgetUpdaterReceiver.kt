/*
 * Redraws placed widgets through a broadcast. update, and the three methods that forward to it,
 * send an explicit intent to this receiver. onReceive then goes through each provider class in
 * PROVIDERS, asks AppWidgetManager for the ids placed under it, and passes each id to
 * CityAppWidgetProvider.draw.
 */
package com.selvetor.atlas.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Redraws every stored widget of every provider. Callers only send the broadcast, so a change made
 * on any thread is drawn on the main thread.
 */
class WidgetUpdaterReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        for (provider in PROVIDERS) {
            // Ids come from the system for each provider. A placed widget that has no stored row
            // is skipped inside draw.
            for (id in appWidgetManager.getAppWidgetIds(ComponentName(context, provider))) {
                CityAppWidgetProvider.draw(context, appWidgetManager, id)
            }
        }
    }

    companion object {
        /**
         * A provider class left out of this list is never redrawn by the broadcast.
         */
        private val PROVIDERS = listOf(
            CityAppWidgetProvider::class.java,
            RetroCityAppWidgetProvider::class.java,
            VerticalCityAppWidgetProvider::class.java,
            ListItemCityAppWidgetProvider::class.java,
            RetroHorizontalCityAppWidgetProvider::class.java,
            DualCityAppWidgetProvider::class.java,
        )

        fun update(context: Context) {
            context.sendBroadcast(Intent(context, WidgetUpdaterReceiver::class.java))
        }

        /**
         * Each alias sends the same broadcast as update.
         */
        fun notifyChanged(context: Context) = update(context)

        fun refresh(context: Context) = update(context)

        fun updateWidgets(context: Context) = update(context)
    }
}
