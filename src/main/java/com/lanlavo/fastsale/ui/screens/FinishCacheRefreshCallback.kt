/*
 * Adapts finishCacheRefresh into a plain (Result<String>) -> Unit, capturing the running, status
 * and error setters once and passing them through on each call.
 */
package com.lanlavo.fastsale.ui.screens

@Suppress("NOTHING_TO_INLINE")
internal class FinishCacheRefreshCallback(
    private val running: (Boolean) -> Unit,
    private val status: (String?) -> Unit,
    private val error: (String?) -> Unit,
) : (Result<String>) -> Unit {
    override fun invoke(it: Result<String>) {
        finishCacheRefresh(
            running = running,
            status = status,
            error = error,
            it = it,
        )
    }
}
