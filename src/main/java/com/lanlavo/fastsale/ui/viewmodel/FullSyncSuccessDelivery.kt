/*
 * Delivers the stored OfflineSyncOutcome to onDone as a successful Result, only once run is
 * called.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.offline.OfflineSyncOutcome

internal class FullSyncSuccessDelivery(
    private val onDone: (Result<OfflineSyncOutcome>) -> Unit,
    private val outcome: OfflineSyncOutcome,
) {
    fun run() = onDone(Result.success(outcome))
}
