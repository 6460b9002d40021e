/*
 * Passes the stored OfflineSyncOutcome to onDone as a successful Result when run is called.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.offline.OfflineSyncOutcome

internal class UploadOnlySuccessDelivery(
    private val onDone: (Result<OfflineSyncOutcome>) -> Unit,
    private val outcome: OfflineSyncOutcome,
) {
    fun run() = onDone(Result.success(outcome))
}
