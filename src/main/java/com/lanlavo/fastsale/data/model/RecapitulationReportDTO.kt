package com.lanlavo.fastsale.data.model

/** Рекапитулация за периода: бройки и суми по видове документи, каса и стойност на склада. */
data class RecapitulationReportDTO(
    val saleCount: Int = 0,
    val saleSum: Double = 0.0,
    val salesInvoiceCount: Int = 0,
    val salesInvoiceSum: Double = 0.0,
    val deliveryCount: Int = 0,
    val deliverySum: Double = 0.0,
    val deliveryInvoiceCount: Int = 0,
    val deliveryInvoiceSum: Double = 0.0,
    val stornoCount: Int = 0,
    val stornoSum: Double = 0.0,
    val creditNotesReportedCount: Int = 0,
    val creditNotesReportedSum: Double = 0.0,
    val creditNotesUnreportedCount: Int = 0,
    val creditNotesUnreportedSum: Double = 0.0,
    val salesCashIncome: Double = 0.0,
    val salesCashExpense: Double = 0.0,
    val salesCashBalance: Double = 0.0,
    val stockValueSum: Double = 0.0
)
