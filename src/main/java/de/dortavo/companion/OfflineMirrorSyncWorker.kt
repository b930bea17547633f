/*
 * Runs one blocking offline mirror refresh on WorkManager's background thread with the optional
 * seed URL, returning success once the refresh call returns.
 */
package de.dortavo.companion

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class OfflineMirrorSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : Worker(appContext, params) {
    override fun doWork(): Result {
        OfflineMirrorRepository.refreshBlocking(
            context = applicationContext,
            seedUrl = inputData.getString(OfflineMirrorSyncScheduler.KEY_SEED_URL),
        )
        return Result.success()
    }
}
