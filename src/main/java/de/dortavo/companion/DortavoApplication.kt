/*
 * Sets up app-wide services at each process start: Firebase, the notification channel, periodic
 * calendar cache sync, launcher shortcuts and the next-appointment widgets, while WorkManager gets
 * a default configuration.
 */
package de.dortavo.companion

import android.app.Application
import androidx.work.Configuration

class DortavoApplication : Application(), Configuration.Provider {
    // WorkManager starts on demand with this configuration.
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        FirebaseBootstrap.initialize(this)
        AppNotifications.ensureChannel(this)
        CalendarCacheSyncScheduler.schedulePeriodic(this)
        AppShortcuts.update(this)
        NextAppointmentWidgetProvider.updateAll(this)
    }
}
