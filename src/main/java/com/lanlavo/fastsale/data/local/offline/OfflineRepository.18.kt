package com.lanlavo.fastsale.data.local.offline

import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.data.model.RecapitulationReportDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.data.model.isInvoiced
import com.lanlavo.fastsale.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

class OfflineRepository {

    /**
     * Builds the recapitulation report for objectId from local data only, with every dated section
     * limited to the same sinceMs window.
     */
    suspend fun buildLocalRecapitulationReport(objectId: Int): RecapitulationReportDTO {
        val sinceMs = effectiveReportsSinceEpochMs()
        // SALE and INVOICE entries are loaded together, but only SALE ones are kept, so invoice
        // entries never add to saleCount or saleSum.
        val saleOutbox = buildLocalRecapitulationReportOutboxEntries(
            this,
            sinceMs,
            arrayOf(OfflineOutboxKind.SALE, OfflineOutboxKind.INVOICE),
        ).filter { it.kind == OfflineOutboxKind.SALE.name }
        val deliveryOutbox = buildLocalRecapitulationReportOutboxEntries(
            this,
            sinceMs,
            arrayOf(OfflineOutboxKind.DELIVERY),
        )
        val stornoOutbox = buildLocalRecapitulationReportOutboxEntries(
            this,
            sinceMs,
            arrayOf(OfflineOutboxKind.STORNO),
        )

        // Пары (operation_type, acct) уже известных ЗН-доков, по которым локальные
        // credit/reclamation entries делятся на «сопоставленные» и «несопоставленные».
        val creditNoteMetaByDoc = creditNoteInvoiceMetaByDoc()

        val allCreditReclaimOutbox = buildLocalRecapitulationReportOutboxEntries(
            this,
            sinceMs,
            arrayOf(OfflineOutboxKind.CREDIT, OfflineOutboxKind.RECLAMATION),
        )

        val matchedCreditNotesOutbox = mutableListOf<OfflineOutboxEntity>()
        val unmatchedCreditNotesOutbox = mutableListOf<OfflineOutboxEntity>()
        allCreditReclaimOutbox.forEach { entity ->
            val row = parseOperationRows(entity.payloadJson)?.firstOrNull()
            // A zero or negative clientAcct falls back to the first payload row; with neither, the
            // reference is 0, which always lands in the unmatched list.
            val refAcct = entity.clientAcct.takeIf { it > 0 } ?: row?.requestedAcct ?: 0
            // Без типа операции в записи и в payload берётся тип 27.
            val refOpType = entity.operationType.takeIf { it > 0 } ?: row?.operationType ?: 27
            // An entry counts as matched only when its (type, acct) pair is a known credit-note
            // document.
            val target =
                if (refAcct > 0 && creditNoteMetaByDoc.containsKey(refOpType to refAcct))
                    matchedCreditNotesOutbox else unmatchedCreditNotesOutbox
            target.add(entity)
        }

        fun aggOutbox(items: List<OfflineOutboxEntity>): Pair<Int, Double> =
            buildLocalRecapitulationReportDocAgg(this, objectId, items)

        val (saleCnt, saleSum) = aggOutbox(saleOutbox)
        val (deliveryCnt, deliverySum) = aggOutbox(deliveryOutbox)
        val (stornoCnt, stornoSum) = aggOutbox(stornoOutbox)
        val (matchedCnt, matchedSum) = aggOutbox(matchedCreditNotesOutbox)
        val (unmatchedCnt, unmatchedSum) = aggOutbox(unmatchedCreditNotesOutbox)

        // Берёт ЗП (sales) и ДОТ (deliveries) из локального outbox.
        val salesDocs = buildLocalOutboxReportDocuments(
            kind = OrdersViewModel.ReportsLoadKind.SALES,
            filter = OrdersUserRealTimeFilter.TODAY,
            objectId = objectId,
            sinceMs = sinceMs,
            ignoreUserRealTimeFilter = true,
        )
        val deliveryDocs = buildLocalOutboxReportDocuments(
            kind = OrdersViewModel.ReportsLoadKind.DELIVERIES,
            filter = OrdersUserRealTimeFilter.TODAY,
            objectId = objectId,
            sinceMs = sinceMs,
            ignoreUserRealTimeFilter = true,
        )
        val invoicedSalesDocs = salesDocs.filter { isInvoiced(it) }
        val invoicedDeliveries = deliveryDocs.filter { isInvoiced(it) }
        // Counts distinct non-blank invoice numbers while the sum adds every invoiced document.
        // Two documents on invoice "F1" with totals 10 and 20 give count 1 and sum 30.
        val salesInvoiceCount = invoicedSalesDocs.mapNotNull { it.invoiceNumber?.trim() }
            .filter { it.isNotEmpty() }.distinct().size
        val salesInvoiceSum = invoicedSalesDocs.sumOf { it.documentTotal }
        val deliveryInvoiceCount = invoicedDeliveries.mapNotNull { it.invoiceNumber?.trim() }
            .filter { it.isNotEmpty() }.distinct().size
        val deliveryInvoiceSum = invoicedDeliveries.sumOf { it.documentTotal }

        val settlementRows = buildLocalSettlementPaymentRows(
            userRealTimeFilter = OrdersUserRealTimeFilter.TODAY,
            sinceMs = sinceMs,
            ignoreUserRealTimeFilter = true,
        )
        // Rows are checked by timestamp only for a positive objectId; with sinceMs <= 0 every row
        // is kept.
        val settlementForObj = if (objectId > 0) {
            settlementRows.filter {
                val ts = documentMetaEpochMs(
                    SaleDocumentMetaDTO(operationType = it.operationType, documentNumber = it.documentNumber, userRealTime = it.userRealTime)
                )
                ts >= sinceMs || sinceMs <= 0L
            }
        } else {
            settlementRows
        }
        val incomeInReport = settlementForObj
            .filter { OrdersViewModel.isSettlementIncomeOperation(it.operationType) }
            .sumOf { it.amount }
        // Every operation that is not income counts as expense.
        val expenseInReport = settlementForObj
            .filter { !OrdersViewModel.isSettlementIncomeOperation(it.operationType) }
            .sumOf { it.amount }
        // Income 500 and expense 120 give a balance of 380.
        val cashBalance = incomeInReport - expenseInReport

        // Stock value is a current snapshot and does not depend on sinceMs.
        val stockRows = buildLocalStockReport(objectId = objectId, productAcctFilter = null, popularOnly = false)
        val stockValueSum = stockRows.totalValue

        return RecapitulationReportDTO(
            saleCount = saleCnt, saleSum = saleSum,
            salesInvoiceCount = salesInvoiceCount, salesInvoiceSum = salesInvoiceSum,
            deliveryCount = deliveryCnt, deliverySum = deliverySum,
            deliveryInvoiceCount = deliveryInvoiceCount, deliveryInvoiceSum = deliveryInvoiceSum,
            stornoCount = stornoCnt, stornoSum = stornoSum,
            creditNotesReportedCount = matchedCnt, creditNotesReportedSum = matchedSum,
            creditNotesUnreportedCount = unmatchedCnt, creditNotesUnreportedSum = unmatchedSum,
            salesCashIncome = incomeInReport, salesCashExpense = expenseInReport,
            salesCashBalance = cashBalance,
            stockValueSum = stockValueSum,
        )
    }

}
