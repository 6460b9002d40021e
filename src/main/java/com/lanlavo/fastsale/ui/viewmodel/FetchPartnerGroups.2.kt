package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.PartnersGroupDTO
import retrofit2.Response

/**
 * Unlike fetchCanCreatePartner, nothing is caught here; exceptions propagate to the caller.
 */
suspend fun fetchPartnerGroups(model: OrdersViewModel): Response<List<PartnersGroupDTO>> {
    return model.api.getPartnersGroups()
}
