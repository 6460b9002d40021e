/*
 * Binds the quantity, price and trade-discount state holders once and forwards each raw
 * delivery-total string, unchanged, to applyDeliveryTotal along with them.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class ApplyDeliveryTotalAction(
    private val quantity: MutableState<TextFieldValue>,
    private val price: MutableState<String>,
    private val tradeDiscountText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(totalRaw: String) {
        applyDeliveryTotal(quantity, price, tradeDiscountText, totalRaw)
    }
}
