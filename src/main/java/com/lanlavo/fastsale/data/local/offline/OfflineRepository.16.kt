package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.CreateCreditNoteRequestDTO
import com.lanlavo.fastsale.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastsale.data.model.UninvoicedSaleDTO

class OfflineRepository(
    private val context: Context,
    private val dao: OfflineDao,
    private val gson: Gson
) {

    suspend fun localUninvoicedSales(partnerId: Int, objectId: Int, apiKind: String): List<UninvoicedSaleDTO> {
        if (partnerId <= 0) return emptyList()
        // Any apiKind other than "deliveries" is treated as sales.
        val invoiced = if (apiKind == "deliveries") deliveryInvoiceKeys() else saleInvoiceKeys()
        val kinds = if (apiKind == "deliveries") {
            listOf(OfflineOutboxKind.DELIVERY)
        } else {
            listOf(OfflineOutboxKind.SALE)
        }
        val locations = OfflineMasterDataCache.readLocations(context).associateBy { it.id }
        val importerName = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("user_name", null)?.trim()?.takeIf { it.isNotEmpty() }
        val paymentTypeByDoc = settlementPaymentTypeByDoc()
        val result = mutableListOf<UninvoicedSaleDTO>()
        for (kind in kinds) {
            val entities = dao.outboxByKinds(listOf(kind.name)).filter { it.status != "SENT" }
            for (entity in entities) {
                val rows = parseOperationRows(entity.payloadJson)
                if (rows.isNullOrEmpty()) continue
                val first = rows.first()
                // Only the first row decides the partner. A null partner reads as 0 and never
                // matches, because partnerId is positive here.
                if ((first.partnerId ?: 0) != partnerId) continue
                // An objectId of 0 or less matches every location.
                if (objectId > 0 && first.objectId != objectId) continue
                // The entity's clientAcct wins when positive, otherwise the first row's
                // requestedAcct. A document with neither is skipped.
                val documentNumber = entity.clientAcct.takeIf { it > 0 } ?: first.requestedAcct ?: continue
                val docType = entity.operationType.takeIf { it > 0 } ?: first.operationType
                // Documents that already have an invoice are skipped. Both the invoice lookup and
                // the settlement lookup are keyed by the (type, number) pair.
                if (invoiced.containsKey(docType to documentNumber)) continue
                val total = documentTotalFromRows(rows)
                val transacToShow = formatUserRealTime(entity.createdAtEpochMs)
                val loc = locations[first.objectId]
                result.add(
                    UninvoicedSaleDTO(
                        operationType = docType,
                        documentNumber = documentNumber,
                        date = first.date.take(10),
                        total = total,
                        importer = importerName,
                        branchOfficeName = loc?.name,
                        transacDateTime = transacToShow,
                        settlementPaymentType = paymentTypeByDoc[docType to documentNumber]
                    )
                )
            }
        }
        // Newest first, ties broken by document number.
        return result.sortedWith(
            compareBy<UninvoicedSaleDTO> { it.date }.reversed()
                .thenBy { it.documentNumber }
        )
    }

    /**
     * Later unsent settlements overwrite earlier ones for the same document. Settlements without a
     * positive payment type are ignored.
     */
    private suspend fun settlementPaymentTypeByDoc(): Map<Pair<Int, Int>, Int> {
        val out = LinkedHashMap<Pair<Int, Int>, Int>()
        dao.outboxByKinds(listOf("SETTLEMENT"))
            .filter { it.status != "SENT" }
            .forEach { entity ->
                val request = gson.fromJson(entity.payloadJson, SettlePaymentsRequestDTO::class.java) ?: return@forEach
                val paymentType = request.paymentType.takeIf { it > 0 } ?: return@forEach
                request.documents.forEach { doc ->
                    out[doc.operationType to doc.documentNumber] = paymentType
                }
            }
        return out
    }

    private suspend fun resolveInvoiceRequestForUpload(request: CreateInvoiceRequestDTO): CreateInvoiceRequestDTO {
        if (!request.useSettlementPaymentType) return request
        val byDoc = settlementPaymentTypeByDoc()
        val resolved = request.sales
            .mapNotNull { sale -> byDoc[sale.operationType to sale.documentNumber] }
            .distinct()
        // Only one agreed payment type is applied: settlements giving 2 and 2 set paymentType to
        // 2, while 2 and 3, or no match, leave paymentType unchanged. The flag is cleared either
        // way.
        return if (resolved.size == 1) {
            request.copy(paymentType = resolved.first(), useSettlementPaymentType = false)
        } else {
            request.copy(useSettlementPaymentType = false)
        }
    }

    private suspend fun resolveCreditNoteRequestForUpload(request: CreateCreditNoteRequestDTO): CreateCreditNoteRequestDTO {
        if (!request.useSettlementPaymentType) return request
        val byDoc = settlementPaymentTypeByDoc()
        val resolved = byDoc[request.creditNote.operationType to request.creditNote.documentNumber]
        // A missing or non-positive match still clears the flag, leaving paymentType as sent.
        return if (resolved != null && resolved > 0) {
            request.copy(paymentType = resolved, useSettlementPaymentType = false)
        } else {
            request.copy(useSettlementPaymentType = false)
        }
    }

}
