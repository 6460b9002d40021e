/*
 * Pairs the price and sales-markup state holders, so a single raw sale-price string can go to
 * recomputeMarkupFromSalePrice together with both.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState

internal class RecomputeMarkupFromSalePriceAction(
    private val price: MutableState<String>,
    private val salesMarkupText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(salePriceRaw: String) {
        recomputeMarkupFromSalePrice(price, salesMarkupText, salePriceRaw)
    }
}
