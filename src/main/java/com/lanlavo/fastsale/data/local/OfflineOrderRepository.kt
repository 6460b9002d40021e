package com.lanlavo.fastsale.data.local

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.local.offline.OfflineDao
import com.lanlavo.fastsale.data.local.offline.OfflineRoomDatabase
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.OfflineOutboxKind

/**
 * Документите от офлайн опашката (продажби, доставки, сторно, кредитни известия, рекламации),
 * които фоновата синхронизация качва една по една.
 */
class OfflineOrderRepository private constructor(context: Context) {

    data class PendingOrder(
        val id: Long,
        val rows: List<CreateOperationDTO>,
    )

    private val dao: OfflineDao = OfflineRoomDatabase.get(context).offlineDao()
    private val gson = Gson()

    /**
     * PENDING operation documents in queue order. A payload that does not read as rows gives an
     * empty list, which the worker keeps for a retry.
     */
    suspend fun pendingForSync(): List<PendingOrder> {
        val listType = object : TypeToken<List<CreateOperationDTO>>() {}.type
        return dao.pendingOutboxOrdered()
            .filter { it.kind in DOCUMENT_KINDS }
            .map { entry ->
                val rows = runCatching { gson.fromJson<List<CreateOperationDTO>>(entry.payloadJson, listType) }
                    .getOrNull().orEmpty()
                PendingOrder(entry.id, rows)
            }
    }

    suspend fun markSent(id: Long, documentNumber: Int) {
        dao.markOutboxSent(id, documentNumber)
    }

    /** The document stays PENDING for the next run; the message of this try is kept on it. */
    suspend fun markRetry(id: Long, message: String) {
        dao.setOutboxLastError(id, message)
    }

    companion object {
        private val DOCUMENT_KINDS = setOf(
            OfflineOutboxKind.SALE.name,
            OfflineOutboxKind.DELIVERY.name,
            OfflineOutboxKind.STORNO.name,
            OfflineOutboxKind.CREDIT.name,
            OfflineOutboxKind.RECLAMATION.name,
        )

        @Volatile
        private var INSTANCE: OfflineOrderRepository? = null

        fun get(context: Context): OfflineOrderRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: OfflineOrderRepository(context.applicationContext).also { INSTANCE = it }
            }
    }
}
