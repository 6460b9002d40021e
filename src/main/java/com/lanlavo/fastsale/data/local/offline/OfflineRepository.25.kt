package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.OfflineCreditNoteInvoiceOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineInvoiceOutboxPayload
import com.lanlavo.fastsale.ui.viewmodel.OrdersUserRealTimeFilter
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class OfflineRepository private constructor(context: Context) {

    private val context = context.applicationContext
    private val dao: OfflineDao = OfflineDatabase.get(this.context).dao()
    private val gson: Gson = Gson()

    companion object {
        private const val KIND_INVOICE = "INVOICE"
        private const val KIND_CREDIT_NOTE_INVOICE = "CREDIT_NOTE_INVOICE"
        private const val KIND_DELIVERY_INVOICE = "DELIVERY_INVOICE"

        private const val STATUS_SENT = "SENT"

        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository {
            return INSTANCE ?: synchronized(this) {
                // The second check inside the lock keeps two racing threads from each creating an
                // instance.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    // Deletes the first pending invoice outbox entry that covers the given sale document.
    suspend fun removePendingSaleInvoice(operationType: Int, documentNumber: Int): Boolean {
        // Only the first matching unsent entry is deleted. Returns false when none covers the
        // document.
        val pending = dao.outboxByKinds(listOf(KIND_INVOICE))
            .filter { it.status != STATUS_SENT }
        for (e in pending) {
            val env = gson.fromJson(e.payloadJson, OfflineInvoiceOutboxPayload::class.java) ?: continue
            val matches = env.request.sales.any { op ->
                op.operationType == operationType && op.documentNumber == documentNumber
            }
            if (matches) {
                dao.deleteOutboxEntry(e.id)
                return true
            }
        }
        return false
    }

    /**
     * Unlike the pending lookups, this map also includes SENT entries. When several entries cover
     * the same (operationType, documentNumber), the last one read wins.
     */
    private suspend fun saleInvoiceKeys(): Map<Pair<Int, Int>, String> {
        val out = linkedMapOf<Pair<Int, Int>, String>()
        dao.outboxByKinds(listOf(KIND_INVOICE)).forEach { e ->
            val env = gson.fromJson(e.payloadJson, OfflineInvoiceOutboxPayload::class.java) ?: return@forEach
            val reserved = env.invoiceNumber
            env.request.sales.forEach { op ->
                out[op.operationType to op.documentNumber] = reserved
            }
        }
        return out
    }

    private suspend fun creditNoteInvoiceMetaByDoc(): Map<Pair<Int, Int>, Triple<String, String?, String?>> {
        val out = linkedMapOf<Pair<Int, Int>, Triple<String, String?, String?>>()
        dao.outboxByKinds(listOf(KIND_CREDIT_NOTE_INVOICE))
            .filter { it.status != STATUS_SENT }
            .forEach { e ->
                val env = gson.fromJson(e.payloadJson, OfflineCreditNoteInvoiceOutboxPayload::class.java) ?: return@forEach
                // Entries without a reserved credit note number are skipped. Blank related invoice
                // numbers and dates become null in the triple.
                val reserved = env.creditNoteNumber.trim().takeIf { it.isNotEmpty() } ?: return@forEach
                val cn = env.request.creditNote
                val relInv = env.request.relatedInvoiceNumber.trim().ifEmpty { null }
                val relDate = env.request.relatedInvoiceDate?.trim()?.takeIf { it.isNotEmpty() }
                out[cn.operationType to cn.documentNumber] = Triple(reserved, relInv, relDate)
            }
        return out
    }

    private suspend fun collectPendingInvoiceNumbers(): Set<String> {
        val out = linkedSetOf<String>()
        // Only unsent invoices and credit notes count, and the set drops duplicate numbers.
        dao.outboxByKinds(listOf(KIND_INVOICE, KIND_CREDIT_NOTE_INVOICE))
            .filter { it.status != STATUS_SENT }
            .forEach { e ->
                when (e.kind) {
                    KIND_INVOICE -> gson.fromJson(e.payloadJson, OfflineInvoiceOutboxPayload::class.java)
                        ?.let { out += it.invoiceNumber }
                    KIND_CREDIT_NOTE_INVOICE -> gson.fromJson(e.payloadJson, OfflineCreditNoteInvoiceOutboxPayload::class.java)
                        ?.let { out += it.creditNoteNumber }
                }
            }
        return out
    }

    private suspend fun deliveryInvoiceKeys(): Map<Pair<Int, Int>, String> {
        val out = linkedMapOf<Pair<Int, Int>, String>()
        // SENT entries are included here too. The invoice number is trimmed before it is mapped.
        dao.outboxByKinds(listOf(KIND_DELIVERY_INVOICE)).forEach { e ->
            val payload = gson.fromJson(e.payloadJson, CreateDeliveryInvoiceReceiptRequestDTO::class.java) ?: return@forEach
            val invoiceNumber = payload.invoiceNumber.trim()
            payload.deliveries.forEach { d ->
                out[d.operationType to d.documentNumber] = invoiceNumber
            }
        }
        return out
    }

    private fun parseOperationRows(payloadJson: String): List<CreateOperationDTO>? {
        val type = object : TypeToken<List<CreateOperationDTO>>() {}.type
        // Malformed JSON yields null instead of throwing.
        return runCatching { gson.fromJson<List<CreateOperationDTO>>(payloadJson, type) }.getOrNull()
    }

    private fun matchesUserRealTimeFilter(epochMs: Long, filter: OrdersUserRealTimeFilter): Boolean {
        val (urtFrom, urtTo) = OrdersUserRealTimeFilter.sqlRange(filter)
        // If either bound is missing or blank, no time filtering applies and every entry matches.
        if (urtFrom.isNullOrBlank() || urtTo.isNullOrBlank()) return true
        return matchesUrtStringRange(epochMs, urtFrom, urtTo)
    }

    private fun matchesUrtStringRange(epochMs: Long, urtFrom: String, urtTo: String): Boolean {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        // Both bounds must match the "yyyy-MM-dd HH:mm:ss" pattern; otherwise parse throws, and
        // nothing here catches it.
        val from = LocalDateTime.parse(urtFrom, formatter)
        val to = LocalDateTime.parse(urtTo, formatter)
        // Epoch millis are turned into wall-clock time in the device's default zone before
        // comparison, so the result follows the device time zone.
        val dt = Instant.ofEpochMilli(epochMs)
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime()
        // The range is half-open: a time equal to urtFrom matches, one equal to urtTo does not, so
        // adjacent ranges never both claim the same instant.
        return !dt.isBefore(from) && dt.isBefore(to)
    }

    private fun formatUserRealTime(epochMs: Long): String {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        return Instant.ofEpochMilli(epochMs)
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime()
            .format(formatter)
    }

    /**
     * Non-positive ids, unknown goods and rates that are not positive all give null. The cache is
     * read again on every call.
     */
    private fun vatRateForGoodId(goodId: Int): Double? {
        if (goodId <= 0) return null
        return OfflineMasterDataCache.readItems(context)
            .firstOrNull { it.id == goodId }
            ?.vatRatePercent
            ?.takeIf { it > 0.0 }
    }

    private fun measureForGoodId(goodId: Int): String? {
        if (goodId <= 0) return null
        return OfflineMasterDataCache.readItems(context)
            .firstOrNull { it.id == goodId }
            ?.measure?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    private fun vatGroupForGoodId(goodId: Int): String? {
        if (goodId <= 0) return null
        return OfflineMasterDataCache.readItems(context)
            .firstOrNull { it.id == goodId }
            ?.vatGroup?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

}
