/*
 * Fixes one object price group and, for each item, returns catalogSalePriceForObject's sale price
 * for that item under that group.
 */
package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.model.ItemDTO

internal class CatalogSalePriceFunction(
    private val objectPriceGroup: Int,
) : (ItemDTO) -> Double {
    override fun invoke(item: ItemDTO): Double = catalogSalePriceForObject(objectPriceGroup, item)
}
