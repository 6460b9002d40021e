/*
 * Reports a failed transfer response to onError as its status code alone, for example "HTTP 404".
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.OperationDTO

import retrofit2.Response

internal fun reportCustomerTransferHttpError(
    onError: (String) -> Unit,
    resp: Response<List<OperationDTO>>,
) {
    onError("HTTP ${resp.code()}")
}
