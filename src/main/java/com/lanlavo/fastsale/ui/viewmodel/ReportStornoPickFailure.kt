/*
 * Forwards the failure text to onError unchanged, without any fallback or wrapping.
 */
package com.lanlavo.fastsale.ui.viewmodel

fun OrdersViewModel.reportStornoPickFailure(onError: (String) -> Unit, err: String) {
    onError(err)
}
