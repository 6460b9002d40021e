/*
 * Holds the sales-markup state and forwards each pair of raw purchase and sale price strings to
 * recomputeMarkupFromPrices with it.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState

internal class RecomputeMarkupFromPricesAction(
    private val salesMarkupText: MutableState<String>,
) : (String, String) -> Unit {
    override fun invoke(purchasePriceRaw: String, salePriceRaw: String) {
        recomputeMarkupFromPrices(salesMarkupText, purchasePriceRaw, salePriceRaw)
    }
}
