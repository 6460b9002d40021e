/*
 * Fetches partner sale operations for each operation type concurrently on ioScope and joins them
 * into one list, kept in the order of types.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.OperationDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun OrdersViewModel.fetchAllSalesRows(
    ioScope: CoroutineScope,
    types: List<Int>,
    partnerId: Int,
    objectId: Int,
    dateFrom: String,
    dateTo: String,
): List<OperationDTO> =
    types.map { ot ->
        ioScope.async { fetchPartnerSaleOperationsForStorno(ot, partnerId, objectId, dateFrom, dateTo) }
    }.awaitAll().flatten()
