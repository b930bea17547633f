/*
 * Schedules background calendar cache syncs through WorkManager: a recurring six-hour job and an
 * on-demand one-shot job, both running CalendarCacheSyncWorker only while connected to a network.
 * Unique work names keep one job of each kind.
 */
package de.dortavo.companion

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object CalendarCacheSyncScheduler {
    private const val PERIODIC_WORK = "dortavo_calendar_cache_periodic"
    private const val REFRESH_WORK = "dortavo_calendar_cache_refresh"

    fun schedulePeriodic(context: Context) {
        val request = PeriodicWorkRequestBuilder<CalendarCacheSyncWorker>(6, TimeUnit.HOURS)
            .setConstraints(networkConstraints())
            .build()
        // KEEP leaves an already-enqueued periodic job as is, so repeated calls don't restart its
        // six-hour interval.
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun refreshSoon(context: Context) {
        val request = OneTimeWorkRequestBuilder<CalendarCacheSyncWorker>()
            .setConstraints(networkConstraints())
            .build()
        // REPLACE cancels any pending or running refresh under this name, so rapid calls collapse
        // into one run.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            REFRESH_WORK,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    private fun networkConstraints(): Constraints {
        return Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
    }
}
