package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.OfflineAcctCounterDTO
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.sync.OfflineBackupScheduler
import com.lanlavo.fastsale.util.StoreQuantityRules

class OfflineRepository private constructor(
    private val context: Context,
    private val dao: OfflineDao,
    private val gson: Gson
) {
    private fun toAcctCounterEntity(dto: OfflineAcctCounterDTO, defaultObjectId: Int): OfflineAcctCounterEntity? {
        val operType = dto.operationType
        if (operType <= 0) return null
        // A DTO without its own object takes the caller's; if neither is positive, the DTO is
        // dropped by returning null.
        val objectId = dto.objectId.takeIf { it > 0 } ?: defaultObjectId
        if (objectId <= 0) return null
        // Falls back to maxAcct + 1, but never below 1: maxAcct 41 gives 42, while maxAcct 0 or
        // negative gives 1.
        val nextAcct = dto.nextAcct.takeIf { it > 0 } ?: dto.maxAcct.plus(1).coerceAtLeast(1)
        return OfflineAcctCounterEntity(
            operType,
            objectId,
            nextAcct
        )
    }

    // Operation types that must have a local acct counter before documents can be written offline.
    private fun requiredOfflineAcctOperTypes(): IntArray = intArrayOf(1, 2, 16, 27, 34, 42, 101)

    private fun missingRequiredAcctOperTypes(
        entities: List<OfflineAcctCounterEntity>,
        objectId: Int
    ): List<Int> {
        val present = entities
            .asSequence()
            .filter { it.objectId == objectId }
            .map { it.operationType }
            .toSet()
        return requiredOfflineAcctOperTypes().filter { it !in present }
    }

    private suspend fun resolveCompleteAcctCountersForObject(
        objectId: Int,
        fromPack: List<OfflineAcctCounterEntity>
    ): List<OfflineAcctCounterEntity> {
        if (objectId <= 0) {
            throw IllegalStateException("Невалиден обект след синхронизация.")
        }
        var entities = fromPack
            .filter { it.objectId == objectId }
        var missing = missingRequiredAcctOperTypes(entities, objectId)
        // Counters from the pack take precedence; the fallback only fills operation types still
        // missing, and the check is repeated after merging.
        if (missing.isNotEmpty()) {
            val fallback = computeAcctCountersFallback(objectId)
                .mapNotNull { dto -> toAcctCounterEntity(dto, objectId) }
                .filter { it.objectId == objectId && it.operationType in missing }
            entities = entities + fallback
            missing = missingRequiredAcctOperTypes(entities, objectId)
        }
        if (missing.isNotEmpty()) {
            throw IllegalStateException(
                "Синхронизацията е неуспешна: липсват броячи за OperType=${missing.joinToString(",")}."
            )
        }
        return entities
    }

    private suspend fun requireOfflineCountersReady(objectId: Int) {
        if (objectId <= 0) {
            throw IllegalStateException("Невалиден обект след синхронизация.")
        }
        val missing = requiredOfflineAcctOperTypes().filter { operType ->
            dao.getAcctCounter(operType, objectId) == null
        }
        if (missing.isNotEmpty()) {
            throw IllegalStateException(
                "Синхронизацията е неуспешна: липсват броячи за OperType=${missing.joinToString(",")}."
            )
        }
    }

    private suspend fun insertOutboxAndBackup(entry: OfflineOutboxEntity): Long {
        // The backup is triggered only after the insert returns; if the insert throws, no backup
        // runs.
        val id = dao.insertOutbox(entry)
        OfflineBackupScheduler.trigger(context)
        return id
    }

    suspend fun enqueueOperationDocument(
        kind: OfflineOutboxKind,
        operationType: Int,
        objectId: Int,
        rows: List<CreateOperationDTO>
    ): Int {
        // Rejected before allocateClientAcct runs, so this type never reaches the offline counter.
        if (operationType == 19) {
            throw IllegalStateException(
                "Заявката за трансфер се записва само онлайн в Мениджъра."
            )
        }
        val acct = allocateClientAcct(operationType, objectId)
        // Only the first row carries the client acct.
        val directRows = rows.mapIndexed { index, row ->
            if (index == 0) row.copy(clientAcct = acct) else row
        }
        // Provisional lot IDs are assigned before stock is applied and before serialising, so
        // local stock and the outbox JSON use the same IDs.
        val stockRows = assignProvisionalLotIdsForLocalStock(directRows)
        applyLocalStockAfterOperation(stockRows)
        insertOutboxAndBackup(
            OfflineOutboxEntity(
                kind = kind.name,
                opType = operationType,
                acct = acct,
                rowsJson = gson.toJson(stockRows)
            )
        )
        return acct
    }

    private fun rowHasLotPartyFields(row: CreateOperationDTO): Boolean =
        !row.lotEndDate.isNullOrBlank() ||
            !row.lotProductionDate.isNullOrBlank() ||
            !row.lotSerialNo.isNullOrBlank() ||
            !row.storageLocation.isNullOrBlank()

    private fun assignProvisionalLotIdsForLocalStock(rows: List<CreateOperationDTO>): List<CreateOperationDTO> {
        // Empty input is returned unchanged; the first row's operation type decides for every row.
        val operationType = rows.firstOrNull()?.operationType ?: return rows
        if (!usesLotPartyResolution(operationType)) return rows
        return rows.map { row ->
            val lotId = row.lotId
            // Replaces null, zero or negative IDs, and lot 1 when the row has party data; IDs
            // already provisional are kept.
            val needsProvisional = (lotId == null || lotId <= 1) &&
                !StoreQuantityRules.isProvisionalLotId(lotId) &&
                (lotId == null || lotId <= 0 || (lotId == 1 && rowHasLotPartyFields(row)))
            if (needsProvisional) {
                row.copy(lotId = OfflineMasterDataCache.nextProvisionalLotId(context))
            } else {
                row
            }
        }
    }

    /** Реален сървърен LotID, 1 или null за временни партиди и редове с данни за партида. */
    private fun lotIdForServerUpload(row: CreateOperationDTO): Int? {
        // Provisional IDs and party-data rows send null; lot 0 without party data becomes 1.
        val lotId = row.lotId
        if (StoreQuantityRules.isProvisionalLotId(lotId)) return null
        if (lotId != null && lotId > 1) return lotId
        if (rowHasLotPartyFields(row)) return null
        return lotId?.takeIf { it > 0 } ?: 1
    }

}
