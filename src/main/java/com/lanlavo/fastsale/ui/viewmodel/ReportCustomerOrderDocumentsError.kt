/*
 * Passes the exception's message to onError, or fixed fallback text when the message is null.
 */
package com.lanlavo.fastsale.ui.viewmodel

internal fun reportCustomerOrderDocumentsError(onError: (String) -> Unit, e: Exception) {
    onError(e.message ?: "Грешка при поръчки.")
}
