/*
 * Hands the UI snapshot and server-lot rows to the view model's local stock cache refresh;
 * ctxOnline may be null, and the final flag is always true.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context

import com.lanlavo.fastsale.data.model.CreateOperationDTO

class StornoCreditRefresh(
    private val model: OrdersViewModel,
    private val ctxOnline: Context?,
    private val snap: NewOrderUiState,
    private val rowsWithServerLots: List<CreateOperationDTO>
) {
    suspend fun execute() {
        model.refreshLocalStockCacheAfterSubmit(ctxOnline, snap, rowsWithServerLots, true)
    }
}
