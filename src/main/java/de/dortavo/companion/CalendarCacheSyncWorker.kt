/*
 * Runs the calendar cache refresh synchronously on WorkManager's background thread and reports
 * success once refreshBlocking returns.
 */
package de.dortavo.companion

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class CalendarCacheSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {
    override fun doWork(): Result {
        CalendarCacheRepository.refreshBlocking(applicationContext)
        return Result.success()
    }
}
