package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastsale.data.model.SettlementPaymentReportDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.SettlementPaymentDirectionFilter
import com.lanlavo.fastsale.ui.viewmodel.SettlementPaymentMethodFilter

class OfflineRepository private constructor(
    private val context: Context,
    internal val dao: OfflineDao,
    private val gson: Gson
) {
    companion object {
        /**
         * Volatile makes a write to this field visible to other threads at once.
         */
        @Volatile private var INSTANCE: OfflineRepository? = null
    }

    // Builds report rows from settlement outbox entries that have not been sent yet.
    private suspend fun buildLocalSettlementPaymentRows(
        userRealTimeFilter: OrdersUserRealTimeFilter,
        sinceEpochMs: Long,
        ignoreUserRealTimeFilter: Boolean = false
    ): List<SettlementPaymentReportDTO> {
        // Duplicate partner ids keep the last entry; an unknown partner gets an empty company
        // name.
        val partnerMap = OfflineMasterDataCache.readPartners(context).associateBy { it.id }
        // A zero or negative since value turns off the date filter.
        val cutoff = if (sinceEpochMs > 0L) sinceEpochMs else 0L
        // Entries already marked SENT are dropped, and a payload that parses to null yields no
        // row.
        return dao.outboxByKinds(listOf("SETTLEMENT"))
            .asSequence()
            .filter { it.status != "SENT" }
            .filter { cutoff <= 0L || it.createdAtEpochMs >= cutoff }
            .filter { ignoreUserRealTimeFilter || matchesUserRealTimeFilter(it.createdAtEpochMs, userRealTimeFilter) }
            .mapNotNull { entity ->
                val req = gson.fromJson(entity.payloadJson, SettlePaymentsRequestDTO::class.java) ?: return@mapNotNull null
                // With no documents, the row falls back to operation type 2 and document number 0.
                val docType = req.documents.firstOrNull()?.operationType ?: 2
                val docNumber = req.documents.firstOrNull()?.documentNumber ?: 0
                val (paymentName, paymentId) = paymentTypeLabel(req.paymentType)
                SettlementPaymentReportDTO(
                    entity.id.toInt(),
                    docType,
                    docNumber,
                    req.partnerId,
                    partnerMap[req.partnerId]?.company.orEmpty(),
                    req.amount,
                    req.paymentType,
                    paymentName,
                    paymentId,
                    formatUserRealTime(entity.createdAtEpochMs)
                )
            }
            .toList()
    }

    /**
     * Example: id 7, operation 2, document 0 gives "7|2|0".
     */
    private fun settlementRowKey(row: SettlementPaymentReportDTO): String =
        "${row.id}|${row.operationType}|${row.documentNumber}"

    private fun matchesSettlementFilters(
        row: SettlementPaymentReportDTO,
        directionFilter: SettlementPaymentDirectionFilter,
        paymentMethodFilter: SettlementPaymentMethodFilter
    ): Boolean {
        val directionMatches = when (directionFilter) {
            SettlementPaymentDirectionFilter.ALL -> true
            SettlementPaymentDirectionFilter.INCOME -> OrdersViewModel.isSettlementIncomeOperation(row.operationType)
            // Expense covers every operation not classed as income.
            SettlementPaymentDirectionFilter.EXPENSE -> !OrdersViewModel.isSettlementIncomeOperation(row.operationType)
        }
        val methodMatches = when (paymentMethodFilter) {
            SettlementPaymentMethodFilter.ALL -> true
            SettlementPaymentMethodFilter.CASH -> row.paymentMethod == 1
            // Method code 3 also comes from any unknown payment type, so such rows pass the CARD
            // filter.
            SettlementPaymentMethodFilter.CARD -> row.paymentMethod == 3
        }
        // A row must pass both the direction and the method filter.
        return directionMatches && methodMatches
    }

    // Maps a payment type id to its display label and payment-method code.
    private fun paymentTypeLabel(paymentTypeId: Int): Pair<String, Int> = when (paymentTypeId) {
        1 -> "Плащане в брой" to 1
        2 -> "Превод по сметка" to 2
        3 -> "Дебитна/Кредитна карта" to 3
        else -> "Друг тип плащане" to 3
    }
}
