package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO

/**
 * Defaults give an empty, non-loading state with no error and no period chosen. The transfer
 * request report keeps its own loading, error and filter, so it can load or fail without changing
 * the main orders state.
 */
data class OrdersUiState(
    val isLoading: Boolean = false,
    /** Групирани операции по ключ. */
    val groupedOrders: Map<Int, List<OperationDTO>> = emptyMap(),
    /** Метаданни на документ по двойка ключове. */
    val saleMetaByDocument: Map<Pair<Int, Int>, SaleDocumentMetaDTO> = emptyMap(),
    /** Документи за отчета. */
    val reportDocuments: List<SaleDocumentMetaDTO> = emptyList(),
    /** Чакащи поръчки. */
    val pendingOrders: List<PendingOrderUi> = emptyList(),
    val errorMessage: String? = null,
    /** Вид операция на текущия отчет. */
    val reportOperationType: Int? = null,
    /** Вид на метаданните на текущия отчет, ако е зададен. */
    val reportMetaKind: String? = null,
    /** Избран период за онлайн отчет. */
    val userRealTimeFilter: OrdersUserRealTimeFilter? = null,
    /** Отчет на исканията за трансфер, групиран по ключ. */
    val transferRequestReportGrouped: Map<Int, List<OperationDTO>> = emptyMap(),
    val transferRequestReportLoading: Boolean = false,
    val transferRequestReportError: String? = null,
    /** Избран период за отчета на исканията за трансфер. */
    val transferRequestReportFilter: OrdersUserRealTimeFilter? = null,
)
