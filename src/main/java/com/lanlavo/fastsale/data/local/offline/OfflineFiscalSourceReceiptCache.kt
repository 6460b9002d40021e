package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.FiscalSourceReceiptDTO
import com.lanlavo.fastsale.data.model.RecordEcrReceiptRequestDTO

/**
 * Фискалните бонове на продажбите, записани на телефона (за сторно и справки без връзка).
 * Ключ: тип операция и номер на документ.
 */
object OfflineFiscalSourceReceiptCache {

    private const val PREFS = "offline_fiscal_source_receipts"

    /** Продажба (2) и продажба с фактура (16) са един и същ документ за бона. */
    private val SALE_TYPES = setOf(2, 16)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun key(operationType: Int, documentNumber: Int) = "$operationType:$documentNumber"

    fun saleOperationTypesCompatible(a: Int, b: Int): Boolean =
        a == b || (a in SALE_TYPES && b in SALE_TYPES)

    fun fiscalSourceFromEcrRecord(request: RecordEcrReceiptRequestDTO): FiscalSourceReceiptDTO =
        FiscalSourceReceiptDTO(
            operationType = request.operationType,
            documentNumber = request.documentNumber,
            receiptNumber = request.receiptNumber,
            receiptDateTime = request.receiptDateTime,
            fiscalMemoryNumber = request.fiscalMemoryNumber,
            fiscalDeviceNumber = request.fiscalDeviceNumber,
            unp = request.unp,
        )

    /** Documents without a positive number are not kept. */
    fun save(context: Context, receipt: FiscalSourceReceiptDTO) {
        if (receipt.documentNumber <= 0) return
        prefs(context).edit()
            .putString(key(receipt.operationType, receipt.documentNumber), Gson().toJson(receipt))
            .apply()
    }

    fun saveFromEcrRecord(context: Context, request: RecordEcrReceiptRequestDTO) {
        save(context, fiscalSourceFromEcrRecord(request))
    }

    /** The exact type first, then the other sale type under the same document number. */
    fun read(context: Context, operationType: Int, documentNumber: Int): FiscalSourceReceiptDTO? {
        if (documentNumber <= 0) return null
        val types = listOf(operationType) + SALE_TYPES.filter { saleOperationTypesCompatible(it, operationType) }
        val p = prefs(context)
        return types.distinct().firstNotNullOfOrNull { type ->
            p.getString(key(type, documentNumber), null)?.let { json ->
                runCatching { Gson().fromJson(json, FiscalSourceReceiptDTO::class.java) }.getOrNull()
            }
        }
    }

    /** Номерата на продажбите (тип 2 и 16), за които има запазен бон. */
    fun cachedSaleDocumentNumbers(context: Context): Set<Int> =
        prefs(context).all.keys.mapNotNullTo(mutableSetOf()) { k ->
            val type = k.substringBefore(':').toIntOrNull() ?: return@mapNotNullTo null
            if (type !in SALE_TYPES) return@mapNotNullTo null
            k.substringAfter(':').toIntOrNull()?.takeIf { it > 0 }
        }
}
