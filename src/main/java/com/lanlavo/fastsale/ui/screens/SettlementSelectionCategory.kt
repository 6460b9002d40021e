/*
 * The three categories a settlement selection can fall into.
 */
package com.lanlavo.fastsale.ui.screens

enum class SettlementSelectionCategory {
    SALE,
    PURCHASE,
    CREDIT_TO_CUSTOMER,
}
