/*
 * Adds GPS tag data to already stamped operation rows.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.util.OperationGpsTagHelper

/**
 * Only the note is read from liveAtStart. It is passed with the rows, and the enriched list is
 * returned.
 */
internal suspend fun enrichStampedRows(
    ctx: Context,
    stampedRows: List<CreateOperationDTO>,
    liveAtStart: NewOrderUiState
): List<CreateOperationDTO> =
    OperationGpsTagHelper.enrichOperationRows(ctx, stampedRows, liveAtStart.note)
