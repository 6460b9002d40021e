/*
 * Passes the exception's message to onError, or a fixed fallback text when null.
 */
package com.lanlavo.fastsale.ui.viewmodel

fun OrdersViewModel.reportStornoPickException(onError: (String) -> Unit, e: Exception) {
    onError(e.message ?: "Грешка при избор на продажба.")
}
