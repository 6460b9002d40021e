/*
 * Uploads the device backup that OfflineRepository builds, holding a process-wide mutex so that
 * overlapping periodic and immediate runs execute one at a time. A null payload counts as success.
 * HTTP 401 or 403 ends as failure, so WorkManager stops retrying, while other HTTP errors and
 * upload exceptions request a retry.
 */
package com.lanlavo.fastsale.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.network.RetrofitClient
import kotlinx.coroutines.sync.Mutex

/**
 * Тихая отправка backup настроек устройства на сервер; запуски выполняются по очереди.
 */
class OfflineBackupWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        runMutex.lock()
        try {
            RetrofitClient.init(applicationContext)
            val repo = OfflineRepository.get(applicationContext)
            val payload = repo.buildSilentDeviceBackup() ?: return Result.success()
            return try {
                val response = RetrofitClient.syncApiService.uploadOfflineDeviceBackup(payload)
                when {
                    response.isSuccessful -> Result.success()
                    response.code() == 401 || response.code() == 403 -> Result.failure()
                    else -> Result.retry()
                }
            } catch (_: Exception) {
                Result.retry()
            }
        } finally {
            // Unlocking in finally means an early return or an exception never leaves later runs
            // waiting on the mutex.
            runMutex.unlock()
        }
    }

    companion object {
        private val runMutex = Mutex()
    }
}
