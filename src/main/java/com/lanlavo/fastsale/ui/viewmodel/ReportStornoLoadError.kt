/*
 * Sends the exception's message to onError, or fixed fallback text when the message is null.
 */
package com.lanlavo.fastsale.ui.viewmodel

suspend fun OrdersViewModel.reportStornoLoadError(onError: (String) -> Unit, e: Exception) {
    onError(e.message ?: "Грешка при зареждане на продажби.")
}
