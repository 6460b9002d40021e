/*
 * Immutable report row for one partner document, carrying its unpaid amount, optional document and
 * due dates, and days until due.
 */
package com.lanlavo.fastsale.ui.viewmodel

data class UnpaidDebtReportRow(
    val partnerId: Int,
    val partnerName: String,
    val operationType: Int,
    val documentNumber: Int,
    val documentDate: String?,
    val openAmount: Double,
    val dueDate: String?,
    val daysUntilDue: Int,
)
