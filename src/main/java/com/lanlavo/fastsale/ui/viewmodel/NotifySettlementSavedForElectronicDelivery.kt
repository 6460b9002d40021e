/*
 * Pushes each document and sale pair whose sale id is positive for electronic delivery, then
 * flushes all pending deliveries once, even when the list is empty.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context

suspend fun OrdersViewModel.notifySettlementSavedForElectronicDelivery(
    saleDocIds: List<Pair<Int, Int>>,
    appContext: Context,
) {
    for ((docId, saleId) in saleDocIds) {
        if (saleId > 0) {
            pushElectronicDeliverySale(appContext, docId, saleId)
        }
    }
    flushAllPendingElectronicDeliveries(appContext)
}
