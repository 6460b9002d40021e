/*
 * Passes already stamped rows, the context and the submit state's note to
 * OperationGpsTagHelper.enrichOperationRows, and returns the rows it yields.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context

import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.util.OperationGpsTagHelper

class StornoCreditRowsStamp(
    private val ctx: Context,
    private val stamped: List<CreateOperationDTO>,
    private val submitState: NewOrderUiState
) {
    suspend fun execute(): List<CreateOperationDTO> {
        return OperationGpsTagHelper.enrichOperationRows(ctx, stamped, submitState.note)
    }
}
