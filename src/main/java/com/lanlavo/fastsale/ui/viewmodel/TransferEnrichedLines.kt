/*
 * Prepares transfer lines for submission: notes are restamped from the current new-order state,
 * then OperationGpsTagHelper enriches the rows with that same state's note.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context

import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.util.OperationGpsTagHelper

class TransferEnrichedLines(
    private val model: OrdersViewModel,
    private val lines: List<CreateOperationDTO>,
    private val ctx: Context
) {
    suspend fun execute(): List<CreateOperationDTO> {
        // The state is read once, so restamping and enrichment see the same snapshot.
        val s = model._newOrderState.value
        val restamped = model.restampCreateOperationNotes(lines, s)
        return OperationGpsTagHelper.enrichOperationRows(ctx, restamped, s.note)
    }
}
