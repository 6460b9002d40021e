/*
 * Reports an empty pick list to the callback without loading anything.
 */
package com.lanlavo.fastsale.ui.viewmodel

suspend fun OrdersViewModel.deliverEmptyStornoPicks(onLoaded: (List<StornoCreditSalePickUi>) -> Unit) {
    onLoaded(emptyList())
}
