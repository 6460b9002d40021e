package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Like FinishSyncCallback, but only running, status and error are updated.
 */
@Suppress("NOTHING_TO_INLINE")
private class FinishCacheRefreshCallback(
    private val running: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val error: MutableState<String?>,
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
