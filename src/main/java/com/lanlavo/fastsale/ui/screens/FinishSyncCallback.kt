package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.update.ManagerAppVersionProbe

/**
 * Wraps finishSync as a plain (Result<String>) -> Unit; every state holder is captured when the
 * callback is built.
 */
@Suppress("NOTHING_TO_INLINE")
private class FinishSyncCallback(
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val running: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val error: MutableState<String?>,
    private val pendingUpdate: MutableState<ManagerAppVersionProbe.UpdateRequirement?>,
    private val offerFullSyncAfterUpdate: MutableState<Boolean>,
    private val showUpdateDialog: MutableState<Boolean>,
) : (Result<String>) -> Unit {
    /**
     * Passes the result through unchanged, so finishSync handles both success and failure.
     */
    override fun invoke(it: Result<String>) {
        finishSync(
            viewModel = viewModel,
            context = context,
            running = running,
            status = status,
            error = error,
            pendingUpdate = pendingUpdate,
            offerFullSyncAfterUpdate = offerFullSyncAfterUpdate,
            showUpdateDialog = showUpdateDialog,
            it = it,
        )
    }
}
