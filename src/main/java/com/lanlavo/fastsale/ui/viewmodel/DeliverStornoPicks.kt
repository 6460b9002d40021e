/*
 * Passes whatever list the picks reference holds at call time to onLoaded.
 */
package com.lanlavo.fastsale.ui.viewmodel

import kotlin.jvm.internal.Ref

suspend fun OrdersViewModel.deliverStornoPicks(
    onLoaded: (List<StornoCreditSalePickUi>) -> Unit,
    picks: Ref.ObjectRef<List<StornoCreditSalePickUi>>
) {
    onLoaded(picks.element)
}
