/*
 * Publishes one launcher shortcut that opens the next cached appointment, or the calendar page
 * when none is cached. update reads the cache snapshot, builds a long label that shows the
 * appointment's date when there is one, and installs the shortcut under a fixed ID, so each call
 * refreshes the same entry.
 */
package de.dortavo.companion

import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon

object AppShortcuts {
    private const val SHORTCUT_NEXT_APPOINTMENT = "next_appointment"

    fun update(context: Context) {
        val applicationContext = context.applicationContext
        // Returns without change when the service lookup yields null.
        val shortcutManager = applicationContext.getSystemService(ShortcutManager::class.java) ?: return
        val snapshot = CalendarCacheRepository.read(applicationContext)
        val nextAppointment = snapshot.nextAppointment
        val targetUrl = nextAppointment?.url ?: AppShellConfig.calendarUrl

        val longLabel = if (nextAppointment != null) {
            applicationContext.getString(
                R.string.shortcut_next_appointment_long_with_date,
                nextAppointment.widgetDate()
            )
        } else {
            applicationContext.getString(R.string.shortcut_next_appointment_long)
        }

        val shortcut = ShortcutInfo.Builder(applicationContext, SHORTCUT_NEXT_APPOINTMENT)
            .setShortLabel(applicationContext.getString(R.string.shortcut_next_appointment_short))
            .setLongLabel(longLabel)
            .setIcon(Icon.createWithResource(applicationContext, R.drawable.ic_shortcut_calendar))
            .setIntent(
                AppNavigation.createViewIntent(
                    context = applicationContext,
                    url = targetUrl,
                    source = "shortcut_next_appointment"
                )
            )
            .build()

        // Assigning dynamicShortcuts replaces the whole set, so any other dynamic shortcut the app
        // had is removed.
        shortcutManager.dynamicShortcuts = listOf(shortcut)
    }
}
