/*
 * Renders the home-screen widget for the next appointment from the cached calendar snapshot.
 * System callbacks and updateAll both funnel into updateWidgets, which reads the snapshot once and
 * builds one RemoteViews per widget id. Each view picks one of three states (no session, no
 * appointment, an appointment) and a tap target that opens the matching URL. onUpdate also starts
 * an asynchronous cache refresh.
 */
package de.dortavo.companion

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.widget.RemoteViews

class NextAppointmentWidgetProvider : AppWidgetProvider() {
    /**
     * The first widget placed makes sure the periodic calendar sync exists, since the widget only
     * shows cached data.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        CalendarCacheSyncScheduler.schedulePeriodic(context)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        updateWidgets(context, appWidgetManager, appWidgetIds)
        // Widgets are drawn first from the current cache; the refresh runs afterwards and does not
        // block this callback.
        CalendarCacheRepository.refreshAsync(context)
    }

    companion object {
        /**
         * Resolves all placed widget ids itself, so callers outside a widget broadcast can redraw
         * every instance.
         */
        fun updateAll(context: Context) {
            val appContext = context.applicationContext
            val manager = AppWidgetManager.getInstance(appContext)
            val ids = manager.getAppWidgetIds(ComponentName(appContext, NextAppointmentWidgetProvider::class.java))
            updateWidgets(appContext, manager, ids)
        }

        private fun updateWidgets(
            context: Context,
            manager: AppWidgetManager,
            ids: IntArray,
        ) {
            // No widgets placed means the cache is not even read.
            if (ids.isEmpty()) return
            // One snapshot is shared by all ids, so every widget shows the same state within one
            // update.
            val snapshot = CalendarCacheRepository.read(context)
            ids.forEach { widgetId ->
                manager.updateAppWidget(widgetId, buildViews(context, snapshot, widgetId))
            }
        }

        private fun buildViews(
            context: Context,
            snapshot: CalendarCacheRepository.Snapshot,
            widgetId: Int,
        ): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_next_appointment)
            val next = snapshot.nextAppointment
            val targetUrl: String
            // Missing session takes priority over appointment data, so even a cached appointment
            // is hidden until the app is opened.
            when {
                !snapshot.sessionAvailable -> {
                    views.setTextViewText(R.id.widgetTitle, context.getString(R.string.widget_title))
                    views.setTextViewText(R.id.widgetDate, context.getString(R.string.widget_open_app))
                    views.setTextViewText(R.id.widgetDetails, context.getString(R.string.widget_open_app_hint))
                    views.setViewVisibility(R.id.widgetDetails, View.VISIBLE)
                    targetUrl = AppShellConfig.baseUrl
                }

                next == null -> {
                    views.setTextViewText(R.id.widgetTitle, context.getString(R.string.widget_title))
                    views.setTextViewText(R.id.widgetDate, context.getString(R.string.widget_empty))
                    views.setTextViewText(R.id.widgetDetails, context.getString(R.string.widget_empty_hint))
                    views.setViewVisibility(R.id.widgetDetails, View.VISIBLE)
                    // With a session but nothing upcoming, a tap leads to the calendar instead of
                    // the base URL.
                    targetUrl = AppShellConfig.calendarUrl
                }

                else -> {
                    views.setTextViewText(R.id.widgetTitle, next.title)
                    views.setTextViewText(R.id.widgetDate, next.widgetDate())
                    views.setTextViewText(
                        R.id.widgetDetails,
                        next.subtitle.ifBlank { context.getString(R.string.widget_tap_hint) },
                    )
                    views.setViewVisibility(R.id.widgetDetails, View.VISIBLE)
                    targetUrl = next.url
                }
            }

            // Request code mixes URL and widget id so each widget keeps its own PendingIntent
            val pendingIntent = AppNavigation.createViewPendingIntent(
                context = context,
                url = targetUrl,
                source = "widget",
                requestCode = widgetId xor targetUrl.hashCode(),
            )
            // The click target is the whole widget root, not a single text field.
            views.setOnClickPendingIntent(R.id.widgetRoot, pendingIntent)
            return views
        }
    }
}
