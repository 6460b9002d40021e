/*
 * Bridges an offline sync result to finishSync. Each invoke forwards the eight stored values (view
 * model, context and six setters for running, status, error, pending required update, the
 * offer-full-sync flag and update-dialog visibility) together with the result.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fastsale.offline.OfflineSyncOutcome
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.update.ManagerAppVersionProbe

/**
 * Wraps finishSync as a plain (Result<OfflineSyncOutcome>) -> Unit; every state holder is captured when the
 * callback is built.
 */
@Suppress("NOTHING_TO_INLINE")
internal class FinishSyncCallback(
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val running: (Boolean) -> Unit,
    private val status: (String?) -> Unit,
    private val error: (String?) -> Unit,
    private val pendingUpdateRequired: (ManagerAppVersionProbe.UpdateRequirement?) -> Unit,
    private val offerFullSyncAfterUpdate: (Boolean) -> Unit,
    private val showUpdateDialog: (Boolean) -> Unit,
) : (Result<OfflineSyncOutcome>) -> Unit {
    /**
     * Every call passes the same captured setters, so results from repeated syncs all land in the
     * same UI state.
     */
    override fun invoke(it: Result<OfflineSyncOutcome>) {
        finishSync(
            viewModel = viewModel,
            context = context,
            running = running,
            status = status,
            error = error,
            pendingUpdateRequired = pendingUpdateRequired,
            offerFullSyncAfterUpdate = offerFullSyncAfterUpdate,
            showUpdateDialog = showUpdateDialog,
            result = it,
        )
    }
}
