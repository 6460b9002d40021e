/*
 * Requests store records for the given id, capped at 50000, and returns the response without
 * checking it.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.StoreDTO
import retrofit2.Response

suspend fun fetchStore(model: OrdersViewModel, storeFetchObjectId: Int): Response<List<StoreDTO>> {
    return model.api.getStore(storeFetchObjectId,limit = 50000)
}
