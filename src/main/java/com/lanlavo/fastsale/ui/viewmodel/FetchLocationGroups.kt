/*
 * Passes the location groups request straight through, returning the response without checking
 * status or body.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.NomenclatureGroupDTO
import retrofit2.Response

suspend fun fetchLocationGroups(model: OrdersViewModel): Response<List<NomenclatureGroupDTO>> {
    return model.api.getLocationGroups()
}
