/*
 * Delivers msg to onDone as a failure wrapped in a new IllegalStateException.
 */
package com.lanlavo.fastsale.ui.viewmodel

internal class OnlineTransitionErrorDelivery(
    private val onDone: (Result<String>) -> Unit,
    private val msg: String,
) {
    fun run() = onDone(Result.failure(IllegalStateException(msg)))
}
