/*
 * Sends one fixed connection-error text to onError; it takes no input and checks nothing itself.
 */
package com.lanlavo.fastsale.ui.viewmodel

suspend fun OrdersViewModel.showManagerConnectionError(onError: (String) -> Unit) {
    onError(
        "Няма връзка с Manager — показват се само локално записани продажби. " +
            "Проверете мрежата и настройките на Manager."
    )
}
