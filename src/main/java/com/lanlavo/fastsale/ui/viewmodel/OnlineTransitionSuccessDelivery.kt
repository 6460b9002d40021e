/*
 * Passes the stored message to onDone as a successful Result<String> on run.
 */
package com.lanlavo.fastsale.ui.viewmodel

internal class OnlineTransitionSuccessDelivery(
    private val onDone: (Result<String>) -> Unit,
    private val msg: String,
) {
    fun run() = onDone(Result.success(msg))
}
