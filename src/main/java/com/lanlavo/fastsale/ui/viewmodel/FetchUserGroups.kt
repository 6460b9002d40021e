/*
 * Returns the API's user-groups call as a raw Retrofit response, without checking success or body.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.NomenclatureGroupDTO
import retrofit2.Response

suspend fun OrdersViewModel.fetchUserGroups(): Response<List<NomenclatureGroupDTO>> =
    api.getUserGroups()
