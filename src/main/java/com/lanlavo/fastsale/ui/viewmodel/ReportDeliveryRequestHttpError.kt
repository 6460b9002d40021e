/*
 * Reports a failed delivery request response to onError as its status code alone, for example
 * "HTTP 500".
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.OperationDTO

import retrofit2.Response

internal fun reportDeliveryRequestHttpError(
    onError: (String) -> Unit,
    resp: Response<List<OperationDTO>>,
) {
    onError("HTTP ${resp.code()}")
}
