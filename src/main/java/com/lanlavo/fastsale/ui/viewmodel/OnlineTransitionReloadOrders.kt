/*
 * Reloads new-order data on the given OrdersViewModel for the stored object id when run.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context

internal class OnlineTransitionReloadOrders(
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val objectId: Int,
) {
    /**
     * Ids below -1 are raised to -1, so -7 becomes -1 while 12 stays 12.
     */
    fun run() = viewModel.loadNewOrderData(context, objectId.coerceAtLeast(-1))
}
