/*
 * Just invokes onReady; the receiver view model is not used.
 */
package com.lanlavo.fastsale.ui.viewmodel

internal fun OrdersViewModel.armStornoCreditFromSaleItemSearchOnReady(onReady: () -> Unit) {
    onReady()
}
