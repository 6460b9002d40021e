/*
 * Immutable unpaid-debts screen state; its defaults describe an idle, empty, error-free screen
 * with no search text.
 */
package com.lanlavo.fastsale.ui.viewmodel

data class UnpaidDebtsUiState(
    val isLoading: Boolean = false,
    val rows: List<UnpaidDebtReportRow> = emptyList(),
    val error: String? = null,
    val searchQuery: String = "",
)
