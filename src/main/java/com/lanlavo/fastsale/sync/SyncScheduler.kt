/*
 * Enqueues OfflineSyncWorker with WorkManager, either as a 15-minute periodic job or as a one-off
 * run, and both need a connected network. Both calls do nothing while explicit offline mode is on.
 * Unique work names keep at most one periodic entry and one immediate entry at a time.
 */
package com.lanlavo.fastsale.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.lanlavo.fastsale.util.OfflineConnectionMode
import java.util.concurrent.TimeUnit

/**
 * Планирование фоновой офлайн-синхронизации (WorkManager).
 * Если «Режим офлайн» включён явно, задачи не ставятся в очередь.
 */
object SyncScheduler {
    private const val UNIQUE_PERIODIC = "offline_sync_periodic"
    private const val UNIQUE_IMMEDIATE = "offline_sync_immediate"
    /**
     * This key must match the one OfflineSyncWorker reads; otherwise the worker falls back to no
     * delay.
     */
    private const val JITTER_MS_KEY = "jitter_ms"

    private fun networkConstraints(): Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /** Периодическая попытка синка (не чаще 15 минут по ограничениям WorkManager). */
    fun schedulePeriodic(context: Context) {
        // Returning early here does not cancel work that was enqueued earlier.
        if (OfflineConnectionMode.isExplicitOffline(context)) return
        val request = PeriodicWorkRequestBuilder<OfflineSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(networkConstraints())
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    /**
     * Разовый синк; во входных данных передаётся случайная задержка 5–90 с.
     */
    fun triggerImmediate(context: Context) {
        if (OfflineConnectionMode.isExplicitOffline(context)) return
        // Immediate syncs start at random points within the range; for example, 42 000 ms makes
        // the worker wait 42 s before it takes its mutex.
        val jitterMs = (5_000L..90_000L).random()
        val input = Data.Builder().putLong(JITTER_MS_KEY, jitterMs).build()
        val request = OneTimeWorkRequestBuilder<OfflineSyncWorker>()
            .setConstraints(networkConstraints())
            .setInputData(input)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_IMMEDIATE,
            ExistingWorkPolicy.KEEP,
            request,
        )
    }
}
