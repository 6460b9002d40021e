/*
 * Captures a map of store lots keyed by item id and answers each item's check through
 * itemHasOnlyNaStoreLots with that map.
 */
package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.StoreDTO

internal class ItemHasOnlyNaStoreLotsFunction(
    private val effectiveStoreLotsByItem: Map<Int, List<StoreDTO>>,
) : (ItemDTO) -> Boolean {
    override fun invoke(item: ItemDTO): Boolean = itemHasOnlyNaStoreLots(effectiveStoreLotsByItem, item)
}
