/*
 * Queues background refreshes of the offline mirror through WorkManager, both as a recurring job
 * and as an on-demand run. Both kinds require a connected network and run OfflineMirrorSyncWorker,
 * which reads the optional seed URL under KEY_SEED_URL.
 */
package de.dortavo.companion

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object OfflineMirrorSyncScheduler {
    private const val PERIODIC_WORK = "dortavo_offline_mirror_periodic"
    private const val REFRESH_WORK = "dortavo_offline_mirror_refresh"
    const val KEY_SEED_URL = "seed_url"

    fun schedulePeriodic(context: Context) {
        // Six-hour period; KEEP leaves an already enqueued periodic job and its schedule untouched
        // when called again, e.g. on every app start.
        val request = PeriodicWorkRequestBuilder<OfflineMirrorSyncWorker>(6, TimeUnit.HOURS)
            .setConstraints(networkConstraints())
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * REPLACE cancels a pending or running refresh, so several quick calls collapse into the
     * latest one and its seed URL.
     */
    fun refreshSoon(context: Context, seedUrl: String? = null) {
        val builder = OneTimeWorkRequestBuilder<OfflineMirrorSyncWorker>()
            .setConstraints(networkConstraints())
        // Null or blank seeds send no input data, so the worker then receives null for the seed
        // key.
        val cleanSeed = seedUrl?.takeIf { it.isNotBlank() }
        if (cleanSeed != null) {
            builder.setInputData(Data.Builder().putString(KEY_SEED_URL, cleanSeed).build())
        }
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            REFRESH_WORK,
            ExistingWorkPolicy.REPLACE,
            builder.build(),
        )
    }

    private fun networkConstraints(): Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
}
