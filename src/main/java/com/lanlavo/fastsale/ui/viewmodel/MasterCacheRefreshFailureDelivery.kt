/*
 * Passes the stored exception to onDone as a failed Result<String> on run.
 */
package com.lanlavo.fastsale.ui.viewmodel

internal class MasterCacheRefreshFailureDelivery(
    private val onDone: (Result<String>) -> Unit,
    private val e: Exception,
) {
    fun run() = onDone(Result.failure(e))
}
