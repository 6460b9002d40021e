/*
 * Keeps the price and sale-price state holders and sends each raw markup string to
 * recomputeSalePriceFromMarkup along with them.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState

internal class RecomputeSalePriceFromMarkupAction(
    private val price: MutableState<String>,
    private val salePriceText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(markupRaw: String) {
        recomputeSalePriceFromMarkup(price, salePriceText, markupRaw)
    }
}
