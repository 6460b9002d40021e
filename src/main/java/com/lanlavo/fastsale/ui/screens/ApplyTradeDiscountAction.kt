/*
 * Binds the price, quantity, delivery-total and trade-discount state holders once, so every raw
 * discount string reaches applyTradeDiscount with the same four holders.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class ApplyTradeDiscountAction(
    private val price: MutableState<String>,
    private val quantity: MutableState<TextFieldValue>,
    private val deliveryTotalText: MutableState<String>,
    private val tradeDiscountText: MutableState<String>,
) : (String) -> Unit {
    /**
     * The holders go first in their constructor order, and the raw discount text goes last.
     */
    override fun invoke(discountRaw: String) {
        applyTradeDiscount(price, quantity, deliveryTotalText, tradeDiscountText, discountRaw)
    }
}
