package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.LocalOpenDebt
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.abs

class OfflineRepository private constructor(
    private val context: Context
) {

    private val dao = AppDatabase.get(context).offlineDao()

    companion object {
        @Volatile
        private var instance: OfflineRepository? = null

        fun get(context: Context): OfflineRepository {
            return instance ?: synchronized(this) {
                // The application context is held so that no shorter-lived context is kept by the
                // singleton.
                instance ?: OfflineRepository(context.applicationContext).also { instance = it }
            }
        }
    }

    suspend fun loadLocalOpenDebts(partnerId: Int, objectId: Int): List<LocalOpenDebt> {
        if (partnerId <= 0) return emptyList()
        val settled = settledAmountByDoc()
        val fromOutbox = buildOutboxOpenDebts(partnerId, objectId, settled)
        val keysFromOutbox = fromOutbox.map { it.operationType to it.documentNumber }.toSet()
        val merged = linkedMapOf<Pair<Int, Int>, LocalOpenDebt>()
        OfflineMasterDataCache.readOpenDebts(context)
            .filter { it.partnerId == partnerId }
            .forEach { debt ->
                val key = debt.operationType to debt.documentNumber
                // Outbox entries win for the same operation type and document number, so a cached
                // debt is kept only when the outbox has no newer version of that document.
                if (key !in keysFromOutbox) {
                    val remaining = debt.openAmount
                    // Amounts within 0.01 of zero, either sign, count as settled and are dropped.
                    if (!(abs(remaining) <= 0.01)) {
                        merged[key] = debt.copy(openAmount = remaining)
                    }
                }
            }
        fromOutbox.forEach { debt ->
            merged[debt.operationType to debt.documentNumber] = debt
        }
        // Sorting by type, then number, gives a stable order regardless of merge order.
        return merged.values.sortedWith(
            compareBy<LocalOpenDebt> { it.operationType }
                .thenBy { it.documentNumber }
        )
    }

    /**
     * Sum of open amounts of unpaid documents (operation types 2, 26 and 16) whose due date,
     * or document date when no due date is set, is before today.
     */
    suspend fun unpaidDocumentsSumForPriceRules(
        partnerId: Int,
        objectId: Int
    ): Double {
        if (partnerId <= 0) return 0.0
        val today = LocalDate.now()
        val safeObjectId = objectId.coerceAtLeast(0)
        val debts = loadLocalOpenDebts(partnerId, safeObjectId)
        var sum = 0.0
        debts.asSequence()
            .filter { debt ->
                when (debt.operationType) {
                    2, 26, 16 -> true
                    else -> false
                }
            }
            .filter { it.openAmount > 0.01 }
            .filter { debt ->
                val dueDate = parseOpenDebtDate(debt.endDate) ?: parseOpenDebtDate(debt.date)
                // A debt with neither date parseable is never counted as overdue.
                dueDate?.isBefore(today) == true
            }
            .forEach { sum += it.openAmount }
        return sum.coerceAtLeast(0.0)
    }

    private fun parseOpenDebtDate(raw: String?): LocalDate? {
        val trimmed = raw?.trim()?.take(10).orEmpty()
        // Only the first 10 characters are parsed, so any time part is ignored. Shorter input
        // yields null. ISO year-month-day is tried first, then day.month.year with dots.
        if (trimmed.length < 10) return null
        return runCatching { LocalDate.parse(trimmed) }.getOrNull()
            ?: runCatching {
                LocalDate.parse(
                    trimmed,
                    DateTimeFormatter.ofPattern("dd.MM.yyyy")
                )
            }.getOrNull()
    }

    suspend fun partnerIdsWithLocalOpenDebt(objectId: Int): Set<Int> {
        val settled = settledAmountByDoc()
        val ids = mutableSetOf<Int>()
        OfflineMasterDataCache.readOpenDebts(context).forEach { debt ->
            if (debt.partnerId > 0 && abs(debt.openAmount) > 0.01) {
                ids += debt.partnerId
            }
        }
        listOf(
            OfflineOutboxKind.SALE,
            OfflineOutboxKind.DELIVERY,
            OfflineOutboxKind.STORNO,
            OfflineOutboxKind.CREDIT,
            OfflineOutboxKind.RECLAMATION
        ).forEach { kind ->
            dao.outboxByKinds(listOf(kind.name))
                .filter { it.status != "SENT" }
                .forEach { entity ->
                    val rows = parseOperationRows(entity.payloadJson)
                    if (rows.isNullOrEmpty()) return@forEach
                    val pid = rows.firstOrNull()?.partnerId ?: 0
                    if (pid <= 0) return@forEach
                    // An objectId of 0 or less accepts rows from any object.
                    if (objectId > 0 && rows.first().objectId != objectId) return@forEach
                    // The entity's account wins when it is positive, otherwise the first row's
                    // requested account is used. A document with neither is skipped.
                    val acct = entity.clientAcct.takeIf { it > 0 }
                        ?: rows.first().requestedAcct
                        ?: return@forEach
                    val opType = entity.operationType.takeIf { it > 0 }
                        ?: rows.first().operationType
                    val total = documentTotalFromRows(rows)
                    val key = opType to acct
                    // Payments are matched by operation type and account, so a missing entry means
                    // nothing is paid yet.
                    val paid = settled[key] ?: 0.0
                    val remaining = total - paid
                    if (abs(remaining) > 0.01) {
                        ids += pid
                    }
                }
        }
        return ids
    }

}
