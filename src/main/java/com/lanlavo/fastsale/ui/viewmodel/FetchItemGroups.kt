/*
 * Returns the goods groups API response unchanged, leaving status and body checks to the caller.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.GoodsGroupDTO
import retrofit2.Response

suspend fun fetchItemGroups(model: OrdersViewModel): Response<List<GoodsGroupDTO>> {
    return model.api.getItemsGroups()
}
