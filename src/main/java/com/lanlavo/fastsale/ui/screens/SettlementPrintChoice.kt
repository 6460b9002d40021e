/*
 * Enumerates the six document combinations a settlement can be printed as.
 */
package com.lanlavo.fastsale.ui.screens

enum class SettlementPrintChoice {
    FISCAL,
    FISCAL_INVOICE,
    TRADE,
    INVOICE,
    INVOICE_TRADE,
    FISCAL_COMPACT_INVOICE_TRADE,
}
