package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.OfflineAcctCounterDTO
import com.lanlavo.fastsale.data.model.OfflineOutboxKind

class OfflineRepository private constructor(private val context: Context) {

    private val gson = Gson()

    internal val dao = OfflineDatabase.get(context).offlineDao()

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // The second check inside the lock stops two threads from both creating an
                // instance.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
    }

    private suspend fun advanceAcctCounterAfterServerAcct(operationType: Int, objectId: Int, serverAcct: Int) {
        if (objectId <= 0 || operationType <= 0 || serverAcct <= 0) return
        ensureAcctCounterExists(operationType, objectId)
        val counter = dao.getAcctCounter(operationType, objectId) ?: return
        // The counter only moves forward, to one past the server's number. With nextAcct 5 and
        // serverAcct 7, desired is 8; with nextAcct 9 it stays 9 and nothing is written.
        val desired = maxOf(counter.nextAcct, serverAcct + 1)
        if (desired > counter.nextAcct) {
            dao.updateAcctNext(operationType, objectId, desired)
            updateAcctCountersSnapshotEntry(operationType, objectId, desired)
        }
    }

    private fun updateAcctCountersSnapshotEntry(operationType: Int, objectId: Int, nextAcct: Int) {
        // numberByObject is read only so it can be saved back unchanged with the list.
        val numberByObject = OfflineMasterDataCache.readNumberByObject(context)
        val list = OfflineMasterDataCache.readAcctCountersSnapshot(context).toMutableList()
        // A snapshot entry with no objectId (0 or less) counts as a match for this operation type
        // and takes this objectId below.
        val index = list.indexOfFirst {
            it.operationType == operationType &&
                (it.objectId == objectId || it.objectId <= 0)
        }
        // maxAcct is the last used number, floored at zero: nextAcct 8 gives 7, nextAcct 0 gives
        // 0.
        val maxAcct = maxOf(0, nextAcct - 1)
        if (index >= 0) {
            val existing = list[index]
            // The merge only raises maxAcct and nextAcct, so a stale call cannot lower the
            // snapshot.
            list[index] = existing.copy(
                objectId = if (existing.objectId > 0) existing.objectId else objectId,
                maxAcct = maxOf(existing.maxAcct, maxAcct),
                nextAcct = maxOf(existing.nextAcct, nextAcct)
            )
        } else {
            list.add(
                OfflineAcctCounterDTO(
                    operationType = operationType,
                    objectId = objectId,
                    maxAcct = maxAcct,
                    nextAcct = nextAcct
                )
            )
        }
        OfflineMasterDataCache.saveAcctCountersSnapshot(context, list, numberByObject)
    }

    private suspend fun resolveObjectIdForOutboxEntry(entry: OfflineOutboxEntity): Int {
        // The objectId from sync metadata wins over the payload. A malformed payload gives an
        // empty list and falls back to resolveSyncObjectId.
        dao.getSyncMetaCore()?.objectId?.takeIf { it > 0 }?.let { return it }
        val dtos = runCatching {
            gson.fromJson<List<CreateOperationDTO>>(
                entry.payloadJson,
                object : TypeToken<List<CreateOperationDTO>>() {}.type
            )
        }.getOrNull().orEmpty()
        return dtos.firstOrNull()?.objectId?.takeIf { it > 0 }
            ?: resolveSyncObjectId(0)
    }

    private fun OfflineOutboxKind.toCounterOperationType(): Int? = when (this) {
        OfflineOutboxKind.DELIVERY -> 1
        OfflineOutboxKind.SALE -> 2
        OfflineOutboxKind.CREDIT,
        OfflineOutboxKind.RECLAMATION -> 27
        OfflineOutboxKind.STORNO -> 34
        else -> null
    }

    private suspend fun reconcileAcctCountersAfterUpload(sessionStats: OfflineUploadSessionStats) {
        val objectId = resolveSyncObjectId(0)
        if (objectId <= 0) return
        sessionStats.opAcctRanges.forEach { (operationType, range) ->
            if (operationType > 0) {
                // range.last is the highest document number sent for this operation type in the
                // session.
                advanceAcctCounterAfterServerAcct(operationType, objectId, range.last)
            }
        }
    }

    /**
     * Завантажує лічильники документів із сервера та застосовує їх,
     * якщо відповідь успішна й містить лічильники.
     */
    internal suspend fun refreshAcctCountersFromServer(objectId: Int, userId: Int) {
        val response = getApi().getOfflineAcctCounters(objectId, userId)
        if (!response.isSuccessful) return
        val body = response.body() ?: return
        if (!body.ok || body.acctCounters.isEmpty()) return
        applyAlignedServerCounters(objectId, body.acctCounters, body.numberByObject)
    }

    /** Номер накладної з offline-даних за типом операції та номером документа. */
    suspend fun lookupInvoiceNumberForSale(operationType: Int, documentNumber: Int): String? {
        if (documentNumber <= 0) return null
        val keys = saleInvoiceKeys()
        // The lookup tries the exact type first, then types 2 and 16.
        return keys[operationType to documentNumber]
            ?: keys[2 to documentNumber]
            ?: keys[16 to documentNumber]
    }

}
