package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.data.model.RecordEcrReceiptRequestDTO
import com.lanlavo.fastsale.util.TransferRequestSuggestMerge
import java.time.LocalDate
import java.util.Locale
import kotlin.math.absoluteValue

class OfflineRepository private constructor(
    private val context: Context,
) {

    private val gson: Gson = Gson()
    internal val dao: OfflineDao = OfflineDb.get(context).offlineDao()

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository {
            return INSTANCE ?: synchronized(this) {
                // The application context is stored, so the singleton never holds a shorter-lived
                // context.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Продажи по товарам из неотправленной очереди за 7..90 дн. для [TransferRequestSuggestMerge].
     * Продажа считается со знаком +1, сторно/возврат — со знаком -1; дни учитываются только по продажам.
     */
    suspend fun localTransferSuggestSoldByGood(objectId: Int, analysisDays: Int): Map<Int, TransferRequestSuggestMerge.LocalSold> {
        if (objectId <= 0) return emptyMap()
        // Out-of-range values are clamped, so 3 becomes 7 and 120 becomes 90.
        val days = analysisDays.coerceIn(7, 90)
        val today = LocalDate.now()
        val from = today.minusDays(days.toLong())
        val toExclusive = today.plusDays(1)
        val qtyByGood = LinkedHashMap<Int, Double>()
        val datesByGood = LinkedHashMap<Int, MutableSet<String>>()
        dao.outboxByKinds(listOf("SALE", "STORNO", "CREDIT", "RECLAMATION"))
            .filter { it.status != "SENT" }
            .forEach { entity ->
                val lines = parseOperationRows(entity.payloadJson)
                if (lines.isNullOrEmpty()) return@forEach
                val first = lines.first()
                if (first.objectId != objectId) return@forEach
                // A positive operationType on the entry overrides the one in the payload.
                val opType = entity.operationType.takeIf { it > 0 } ?: first.operationType
                // Type 2 or 16 adds the quantity, 27 or 34 subtracts it, and any other type skips
                // the whole entry.
                val sign = when (opType) {
                    2, 16 -> 1
                    27, 34 -> -1
                    else -> return@forEach
                }
                // userRealTime is used when it has at least 10 characters, otherwise the row date.
                // An unparseable day skips the entry.
                val dayKey = transferSuggestDayKey(first)
                if (dayKey.isEmpty()) return@forEach
                val d = try {
                    LocalDate.parse(dayKey.take(10))
                } catch (_: Throwable) {
                    null
                } ?: return@forEach
                // Both ends are inclusive: with days = 7, dates from today minus 7 through today
                // pass, which is 8 calendar dates.
                if (d.isBefore(from) || !d.isBefore(toExclusive)) return@forEach
                lines.forEach { row ->
                    val gid = row.goodId
                    // The absolute value is taken so that only the operation type sets the sign.
                    // Quantities at or below 1e-9 are ignored.
                    val q = row.qtty.absoluteValue
                    if (gid <= 0 || q <= 1e-9) return@forEach
                    qtyByGood[gid] = (qtyByGood[gid] ?: 0.0) + sign * q
                    if (sign > 0) {
                        // Only sales record a day, and a set keeps repeated sales on one date
                        // counting as a single day.
                        datesByGood.getOrPut(gid) { mutableSetOf() }.add(dayKey.take(10))
                    }
                }
            }
        // Goods whose net quantity is zero or less are dropped. For example, 3 sold and 3 returned
        // leaves nothing.
        return qtyByGood.mapNotNull { (gid, q) ->
            if (q <= 1e-9) return@mapNotNull null
            val ud = datesByGood[gid]?.size ?: 0
            gid to TransferRequestSuggestMerge.LocalSold(q, ud)
        }.toMap()
    }

    private fun transferSuggestDayKey(row: CreateOperationDTO): String {
        val u = row.userRealTime?.trim().orEmpty()
        if (u.length >= 10) return u.take(10)
        val dt = row.date.trim().take(10)
        return dt
    }

    suspend fun localPartnerSaleOperationsForStorno(
        partnerId: Int,
        objectId: Int,
        dateFrom: String,
        dateTo: String,
    ): List<OperationDTO> {
        val sales = dao.outboxByKinds(listOf("SALE"))
            .filter { it.status != "SENT" }
        val partnersById = OfflineMasterDataCache.readPartners(context).associateBy { it.id }
        val locationsById = OfflineMasterDataCache.readLocations(context).associateBy { it.id }
        val out = mutableListOf<OperationDTO>()
        sales.forEach { entity ->
            val lines = parseOperationRows(entity.payloadJson)
            if (lines.isNullOrEmpty()) return@forEach
            val docDate = lines.first().date.take(10)
            // Plain string comparison, with both bounds inclusive. It orders correctly only when
            // all dates use the yyyy-MM-dd form.
            if (docDate < dateFrom || docDate > dateTo) return@forEach
            val first = lines.first()
            if (first.partnerId != partnerId) return@forEach
            if (objectId > 0 && first.objectId != objectId) return@forEach
            val opType = entity.operationType.takeIf { it > 0 } ?: first.operationType
            if (opType != 2 && opType != 16) return@forEach
            // The entry's clientAcct is used when positive, otherwise the first row's
            // requestedAcct. Entries with neither are skipped.
            val acct = entity.clientAcct.takeIf { it > 0 } ?: first.requestedAcct ?: return@forEach
            lines.forEachIndexed { idx, row ->
                val p = row.partnerId?.let { partnersById[it] }
                val l = locationsById[row.objectId]
                out += row.toOperationDto(
                    documentNumber = acct,
                    lineId = idx + 1,
                    partner = p,
                    objectName = l?.name,
                    recordedAtEpochMs = entity.createdAtEpochMs,
                )
            }
        }
        return out
    }

    /** Офлайн продажи, чей номер накладной совпадает с введённым (сравнение по нормализованной строке). */
    suspend fun localSalesForInvoiceNumber(invoiceNumber: String): List<InvoiceSaleRefDTO> {
        val q = normalizeInvoiceNumberForMatch(invoiceNumber)
        if (q.isEmpty()) return emptyList()
        return saleInvoiceKeys()
            .filterValues { stored -> normalizeInvoiceNumberForMatch(stored) == q }
            .keys
            .map { (optype, docnum) -> InvoiceSaleRefDTO(optype, docnum) }
            .distinctBy { it.operationType to it.documentNumber }
            .sortedBy { it.documentNumber }
    }

    /** Нормализация номера: «42» == «0000000042». */
    private fun normalizeInvoiceNumberForMatch(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return t
        // Zero, negative or non-numeric input is compared as trimmed text.
        return t.toLongOrNull()
            ?.takeIf { it > 0L }
            ?.let { String.format(Locale.US, "%010d", it) }
            ?: t
    }

    /** Пары (тип, номер) продаж в очереди с их номером накладной. */
    suspend fun localInvoicedSaleKeys(): Map<Pair<Int, Int>, String> = saleInvoiceKeys()

    /**
     * Пары (тип операции, номер документа), по которым в очереди есть чек ЭККА (FISCAL_ECR).
     */
    suspend fun localFiscalBonSaleKeys(): Set<Pair<Int, Int>> {
        val out = mutableSetOf<Pair<Int, Int>>()
        // Entries of every status are read here. Unparseable payloads are skipped.
        dao.outboxByKinds(listOf("FISCAL_ECR")).forEach { e ->
            val dto = runCatching { gson.fromJson(e.payloadJson, RecordEcrReceiptRequestDTO::class.java) }.getOrNull()
                ?: return@forEach
            if (dto.documentNumber <= 0 || dto.receiptId <= 0L) return@forEach
            out.add(dto.operationType to dto.documentNumber)
        }
        return out
    }

}
