/*
 * Binds four state holders once so that a call with no arguments triggers recomputeDeliveryTotal
 * with price, quantity, delivery-total and trade-discount state.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class RecomputeDeliveryTotalAction(
    private val price: MutableState<String>,
    private val quantity: MutableState<TextFieldValue>,
    private val deliveryTotalText: MutableState<String>,
    private val tradeDiscountText: MutableState<String>,
) : () -> Unit {
    /**
     * Takes no input, so every value the recompute sees comes from the holders' contents at call
     * time.
     */
    override fun invoke() {
        recomputeDeliveryTotal(price, quantity, deliveryTotalText, tradeDiscountText)
    }
}
