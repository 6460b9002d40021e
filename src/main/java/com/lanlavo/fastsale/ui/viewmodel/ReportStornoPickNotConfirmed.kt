/*
 * Sends one fixed message to onError when loading the sale's goods fails.
 */
package com.lanlavo.fastsale.ui.viewmodel

fun OrdersViewModel.reportStornoPickNotConfirmed(onError: (String) -> Unit) {
    onError("Неуспешно зареждане на стоката от продажбата. Проверете каталога и опитайте отново.")
}
