package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.LocationDTO
import retrofit2.Response

/**
 * Returns the raw Response; failures and empty bodies are the caller's concern.
 */
suspend fun fetchLocations(model: OrdersViewModel): Response<List<LocationDTO>> {
    return model.api.getLocations()
}
