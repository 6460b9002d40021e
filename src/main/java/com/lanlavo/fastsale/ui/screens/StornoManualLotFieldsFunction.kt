/*
 * Fixes the storno-credit flag, the lot-config flag and the item lot map, then decides for each
 * item id through stornoManualLotFieldsForItem.
 */
package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.model.StoreDTO

private class StornoManualLotFieldsFunction(
    private val isStornoCreditFlow: Boolean,
    private val lotsSupportedByConfig: Boolean,
    private val effectiveStoreLotsByItem: Map<Int, List<StoreDTO>>,
) : (Int) -> Boolean {
    /**
     * The answer is computed again on every call, and nothing is cached between item ids.
     */
    override fun invoke(itemId: Int): Boolean =
        stornoManualLotFieldsForItem(
            isStornoCreditFlow,
            lotsSupportedByConfig,
            effectiveStoreLotsByItem,
            itemId,
        )
}
