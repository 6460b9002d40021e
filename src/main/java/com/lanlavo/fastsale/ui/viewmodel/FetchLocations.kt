/*
 * Returns the api's raw Retrofit Response, leaving success and body checks to callers.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.LocationDTO

import retrofit2.Response

suspend fun OrdersViewModel.fetchLocations(): Response<List<LocationDTO>> = api.getLocations()
