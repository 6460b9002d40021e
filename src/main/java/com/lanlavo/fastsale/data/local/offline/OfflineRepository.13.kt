package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.lanlavo.fastsale.data.model.OfflineAcctCounterDTO

class OfflineRepository private constructor(
    private val context: Context,
    private val dao: OfflineDao
) {
    
    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null
    }

    private suspend fun applyAlignedServerCounters(
        objectId: Int,
        counters: List<OfflineAcctCounterDTO>,
        numberByObject: Boolean
    ) {
        // DTOs that fail conversion are dropped.
        val normalizedRows = counters.mapNotNull { dto ->
            val entity = toAcctCounterEntity(dto, objectId) ?: return@mapNotNull null
            // Operation type 101 takes its pending maximum from invoice numbers
            val pendingMax = if (entity.operationType == 101) {
                maxPendingInvoiceNumberValue()
            } else {
                maxPendingAcctForOperation(entity.operationType)
            }
            val localNext = dao.getAcctCounter(entity.operationType, entity.objectId)?.nextAcct
            val alignedNext = computeAlignedNextAcct(
                serverNext = entity.nextAcct,
                pendingMax = pendingMax,
                localNext = localNext
            ) ?: entity.nextAcct
                
            val alignedEntity = entity.copy(nextAcct = alignedNext)
            dao.upsertAcctCounters(listOf(alignedEntity))
            
            dto.copy(
                objectId = alignedEntity.objectId,
                maxAcct = maxOf(dto.maxAcct, alignedNext - 1),
                nextAcct = alignedNext
            )
        }
            
        // With no convertible rows, the existing snapshot is kept.
        if (normalizedRows.isNotEmpty()) {
            OfflineMasterDataCache.saveAcctCountersSnapshot(context, normalizedRows, numberByObject)
        }
    }

    private fun invoiceNumberToLong(value: String): Long? {
        val normalized = value.trim()
        if (normalized.isEmpty()) return null
        // An all-zero value such as "0000" trims to empty and fails to parse, so the fallback
        // parses the untrimmed text and yields 0. "0000000042" gives 42.
        return normalized.trimStart('0').toLongOrNull() ?: normalized.toLongOrNull()
    }

    private fun formatInvoiceNumber(value: Long): String =
        value.coerceAtLeast(1L).toString().padStart(10, '0')

    private fun formatInvoiceNumber(value: Int): String =
        formatInvoiceNumber(value.toLong())

}
