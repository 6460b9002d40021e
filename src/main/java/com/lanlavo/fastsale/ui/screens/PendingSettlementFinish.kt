/*
 * Holds a recorded amount and whether to open a new sale, false by default.
 */
package com.lanlavo.fastsale.ui.screens

data class PendingSettlementFinish(
    val recorded: Double,
    val openNewSale: Boolean = false
)
