/*
 * Requests items capped at 20000 in one call and returns the response unchecked.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.ItemDTO
import retrofit2.Response

suspend fun fetchItems(model: OrdersViewModel): Response<List<ItemDTO>> {
    return model.api.getItems(limit = 20000)
}
