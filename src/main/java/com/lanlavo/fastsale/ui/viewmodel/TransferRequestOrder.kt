/*
 * Submits a transfer request only when a context is present and the manager is reachable;
 * otherwise the submit flags are cleared and an error is shown.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context

import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.network.RetrofitClient

class TransferRequestOrder(
    private val ctx: Context?,
    private val model: OrdersViewModel,
    private val lines: List<CreateOperationDTO>
) {
    suspend fun execute() {
        // Copying ctx into a local value lets the null check smart-cast it for the calls below.
        val c = ctx
        if (c != null && model.isManagerNetworkReachable(c)) {
            RetrofitClient.init(c)
            model.submitOrderInternal(lines)
        } else {
            // Without a connection nothing is queued: the state shows an error asking to retry
            // once connected.
            model._newOrderState.value = (model._newOrderState.value).copy(
                isSubmitting = false,
                qrScanPending = false,
                error = "Заявката за трансфер изисква активна връзка с Мениджъра. Опитайте отново, когато има връзка.",
            )
        }
    }
}
