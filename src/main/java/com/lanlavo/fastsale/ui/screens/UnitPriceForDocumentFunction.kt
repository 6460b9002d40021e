/*
 * Captures the document kind, the price group and the last-price map, then prices each item
 * through unitPriceForDocument with those fixed inputs.
 */
package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.model.ItemDTO

private class UnitPriceForDocumentFunction(
    private val isDeliveryDocument: Boolean,
    private val effectivePriceGroup: Int,
    private val lastPrices: Map<Int, Double>,
) : (ItemDTO) -> Double {
    override fun invoke(item: ItemDTO): Double =
        unitPriceForDocument(isDeliveryDocument, effectivePriceGroup, lastPrices, item)
}
