/*
 * Enqueues OfflineBackupWorker with WorkManager, either as a 15-minute periodic job or as a
 * one-off run, and both need a connected network. Each kind has its own unique work name, so
 * repeated calls update or replace the existing entry instead of adding duplicates. The
 * application context is passed to WorkManager rather than the caller's context.
 */
package com.lanlavo.fastsale.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Планирование офлайн-бэкапа настроек устройства.
 * Запрос выполняется только при активной сети ([NetworkType.CONNECTED]).
 */
object OfflineBackupScheduler {
    private const val UNIQUE_PERIODIC = "offline_device_backup_periodic"
    private const val UNIQUE_IMMEDIATE = "offline_device_backup_immediate"

    private fun networkConstraints(): Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /** Периодическая попытка бэкапа (не чаще 15 минут по ограничениям WorkManager). */
    fun schedulePeriodic(context: Context) {
        val request = PeriodicWorkRequestBuilder<OfflineBackupWorker>(15, TimeUnit.MINUTES)
            .setConstraints(networkConstraints())
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    /** Отправить backup как можно скорее. */
    fun trigger(context: Context) {
        val request = OneTimeWorkRequestBuilder<OfflineBackupWorker>()
            .setConstraints(networkConstraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            UNIQUE_IMMEDIATE,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }
}
