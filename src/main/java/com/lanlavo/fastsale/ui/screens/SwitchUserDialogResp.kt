/*
 * Suspends on one API call for an object's users, returning the Retrofit response without checking
 * its status.
 */
package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.model.UserForObjectDTO
import com.lanlavo.fastsale.data.network.RetrofitClient
import retrofit2.Response

internal suspend fun switchUserDialogResp(objectId: Int): Response<List<UserForObjectDTO>> = RetrofitClient.apiService.getUsersForObject(objectId)
