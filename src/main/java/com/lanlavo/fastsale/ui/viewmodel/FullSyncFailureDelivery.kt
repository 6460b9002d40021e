/*
 * Passes the stored exception to onDone as a failed Result when run is called.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.offline.OfflineSyncOutcome

internal class FullSyncFailureDelivery(
    private val onDone: (Result<OfflineSyncOutcome>) -> Unit,
    private val e: Exception,
) {
    fun run() = onDone(Result.failure(e))
}
