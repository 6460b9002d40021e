/*
 * Passes the stored exception unchanged to onDone as a failed Result<String>.
 */
package com.lanlavo.fastsale.ui.viewmodel

internal class OnlineTransitionFailureDelivery(
    private val onDone: (Result<String>) -> Unit,
    private val e: Exception,
) {
    fun run() = onDone(Result.failure(e))
}
