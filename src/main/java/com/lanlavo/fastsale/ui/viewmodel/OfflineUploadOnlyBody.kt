/*
 * Runs an upload-only offline sync and reports its outcome on the main thread. While uploading,
 * each progress report updates the view-model's progress and pending counts. Afterwards the
 * reports UI state is cleared, a result message is built, and an app-update check runs only when
 * the network held and no errors were reported. Every exit path clears progress and refreshes
 * pending counts before reporting back.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflinePendingCounts
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.offline.OfflineSyncOutcome
import com.lanlavo.fastsale.update.ManagerAppVersionProbe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrdersViewModel.runOfflineUploadOnlyBody(
    context: Context,
    userId: Int,
    onDone: (Result<OfflineSyncOutcome>) -> Unit,
) {
    try {
        val repo = OfflineRepository.get(context)
        val result =
            repo.runUploadOnly(userId) { p ->
                _offlineSyncProgress.value = p
                _offlinePendingCounts.value = p.pendingCounts
            }
        clearOfflineReportsUiState()
        // Pending counts are zeroed here, and the refresh on each exit path reloads them.
        _offlinePendingCounts.value = OfflinePendingCounts.ZERO
        var msg = buildOfflineUploadResultMessage(result)
        // An interrupted network returns early, skipping the update check and going through the
        // interrupted-delivery path instead.
        if (result.networkInterrupted) {
            _offlineSyncProgress.value = null
            refreshOfflinePendingCounts(context)
            withContext(Dispatchers.Main) {
                deliverNetworkInterrupted(onDone, msg)
            }
            return
        }
        var requiredUpdate: ManagerAppVersionProbe.UpdateRequirement? = null
        // The update check runs only after an error-free upload, and a required update adds a
        // notice to the message.
        if (result.errors.isEmpty()) {
            requiredUpdate = ManagerAppVersionProbe.probeRequiredUpdate(context)
            if (requiredUpdate != null) {
                msg += " Необходима е актуализация на приложението."
            }
        }
        _offlineSyncProgress.value = null
        refreshOfflinePendingCounts(context)
        val outcome =
            OfflineSyncOutcome(
                message = msg,
                appUpdateRequired = requiredUpdate,
            )
        withContext(Dispatchers.Main) {
            deliverOutcome(onDone, outcome)
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of being reported to onDone as a
        // failed upload.
        if (e is CancellationException) throw e
        _offlineSyncProgress.value = null
        refreshOfflinePendingCounts(context)
        withContext(Dispatchers.Main) {
            onDone(Result.failure(e))
        }
    }
}
