/*
 * Puts an operation document and its rows into the offline outbox for the given kind, operation
 * type and object, using the repository obtained from ctx.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context

import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.OfflineOutboxKind

class StornoCreditDocNo(
    private val ctx: Context,
    private val kind: OfflineOutboxKind,
    private val opType: Int,
    private val objectId: Int,
    private val rowsToSave: List<CreateOperationDTO>
) {
    /**
     * Returns whatever Int enqueueOperationDocument yields.
     */
    suspend fun execute(): Int {
        // The repository is fetched from ctx on each call and not kept in a field.
        return OfflineRepository.get(ctx).enqueueOperationDocument(kind, opType, objectId, rowsToSave)
    }
}
