/*
 * Reports a missing application context error through onError.
 */
package com.lanlavo.fastsale.ui.viewmodel

internal fun OrdersViewModel.armStornoCreditFromSaleItemSearchFailNoContext(onError: (String) -> Unit) {
    onError("Липсва контекст на приложението.")
}
