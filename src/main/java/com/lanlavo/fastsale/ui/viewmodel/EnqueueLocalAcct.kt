/*
 * Forwards an outbox document to the offline repository obtained from the context. It returns
 * whatever Int enqueueOperationDocument produces for the given kind, opType, objectId and rows.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.OfflineOutboxKind

internal suspend fun enqueueLocalAcct(
    ctx: Context,
    kind: OfflineOutboxKind,
    opType: Int,
    objectId: Int,
    rows: List<CreateOperationDTO>
): Int =
    OfflineRepository.get(ctx).enqueueOperationDocument(kind, opType, objectId, rows)
