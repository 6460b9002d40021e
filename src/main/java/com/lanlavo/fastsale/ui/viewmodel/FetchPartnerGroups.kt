/*
 * Returns the raw Retrofit Response for partner groups; callers must check success and body.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.PartnersGroupDTO

import retrofit2.Response

suspend fun OrdersViewModel.fetchPartnerGroups(): Response<List<PartnersGroupDTO>> = api.getPartnersGroups()
