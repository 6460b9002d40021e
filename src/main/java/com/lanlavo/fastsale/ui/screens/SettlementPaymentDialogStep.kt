/*
 * The two steps of the settlement payment dialog, in declared order.
 */
package com.lanlavo.fastsale.ui.screens

// -------------------- UI STATE --------------------
enum class SettlementPaymentDialogStep {
    PAYMENT,
    UNPAID_PRINT_CHOICE,
}
