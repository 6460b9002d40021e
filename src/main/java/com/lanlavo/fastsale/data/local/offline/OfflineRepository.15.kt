package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.LocalOpenDebt
import com.lanlavo.fastsale.data.model.OfflineOutboxKind

class OfflineRepository private constructor(
    private val context: Context,
    private val dao: OfflineDao,
) {

    suspend fun loadAllLocalOpenDebts(objectId: Int): List<LocalOpenDebt> {
        val settledByDoc = settledAmountByDoc()
        val result = mutableMapOf<Triple<Int, Int, Int>, LocalOpenDebt>()
        for (d in OfflineMasterDataCache.readOpenDebts(context)) {
            // Amounts within 0.01 of zero count as settled and are dropped.
            if (d.partnerId <= 0 || kotlin.math.abs(d.openAmount) <= 0.01) continue
            // Outbox rows use the same key and are written later, so an unsent local document
            // replaces the cached debt for that partner, type and number.
            result[Triple(d.partnerId, d.operationType, d.documentNumber)] = d
        }
        val partnerIds = result.keys.map { it.first }.toMutableSet().apply {
            addAll(partnerIdsWithLocalOpenDebt(objectId))
        }
        for (partnerId in partnerIds) {
            val local = buildOutboxOpenDebts(partnerId, objectId, settledByDoc)
            for (row in local) {
                if (kotlin.math.abs(row.openAmount) <= 0.01) continue
                result[Triple(row.partnerId, row.operationType, row.documentNumber)] = row
            }
        }
        return result.values.toList()
    }

    /**
     * Open debts of one partner from outbox documents not yet sent, less the amounts already settled.
     */
    private suspend fun buildOutboxOpenDebts(
        partnerId: Int,
        objectId: Int,
        settledByDoc: Map<Pair<Int, Int>, Double>,
    ): List<LocalOpenDebt> {
        val out = mutableListOf<LocalOpenDebt>()
        val kinds = listOf(
            OfflineOutboxKind.SALE.name,
            OfflineOutboxKind.DELIVERY.name,
            OfflineOutboxKind.STORNO.name,
            OfflineOutboxKind.CREDIT.name,
            OfflineOutboxKind.RECLAMATION.name,
        )
        for (kind in kinds) {
            // Only documents not yet marked SENT count.
            for (row in dao.outboxByKinds(listOf(kind)).filter { it.status != "SENT" }) {
                val rows = parseOperationRows(row.payloadJson)
                if (rows.isNullOrEmpty()) continue
                val first = rows.first()
                if ((first.partnerId ?: 0) != partnerId) continue
                // An objectId of zero or less applies no object filter.
                if (objectId > 0 && first.objectId != objectId) continue
                // Uses the row's account number, then the one requested in the payload; documents
                // with neither are skipped.
                val acct = when {
                    row.clientAcct > 0 -> row.clientAcct
                    first.requestedAcct != null -> first.requestedAcct
                    else -> continue
                }
                val opType = row.operationType.takeIf { it > 0 } ?: first.operationType
                val total = documentTotalFromRows(rows)
                // Example: total 120.0 with 100.0 settled leaves 20.0 open; 120.0 settled leaves
                // nothing, so the document is skipped.
                val paid = settledByDoc[(opType to acct)] ?: 0.0
                val open = total - paid
                if (open <= 0.01) continue
                out.add(
                    LocalOpenDebt(
                        partnerId = first.partnerId ?: partnerId,
                        operationType = opType,
                        documentNumber = acct,
                        openAmount = open,
                        date = first.date.take(10),
                    ),
                )
            }
        }
        return out
    }

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null
    }
}
