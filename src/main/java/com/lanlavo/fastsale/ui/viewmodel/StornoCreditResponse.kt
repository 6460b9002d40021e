/*
 * Posts the rows through model.heavyApi.createOperation and returns the raw Retrofit response,
 * leaving status checks and body reading to the caller.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.CreateOperationDTO

import okhttp3.ResponseBody

import retrofit2.Response

class StornoCreditResponse(
    private val model: OrdersViewModel,
    private val rowsToSave: List<CreateOperationDTO>
) {
    suspend fun execute(): Response<ResponseBody> {
        return model.heavyApi.createOperation(rowsToSave)
    }
}
