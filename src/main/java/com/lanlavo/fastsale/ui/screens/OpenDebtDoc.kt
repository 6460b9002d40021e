/*
 * One open debt document: type, number, open amount and nullable date.
 */
package com.lanlavo.fastsale.ui.screens

data class OpenDebtDoc(
    val operationType: Int,
    val documentNumber: Int,
    val openAmount: Double,
    val date: String?,
)
