/*
 * Requests partners capped at 50000 in one call and returns the response unchecked.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.PartnerDTO
import retrofit2.Response

suspend fun fetchPartners(model: OrdersViewModel): Response<List<PartnerDTO>> {
    return model.api.getPartners(limit = 50000)
}
