/*
 * Selects between the two invoicing flows: sales or deliveries.
 */
package com.lanlavo.fastsale.ui.screens

internal enum class InvoicingKind { SALES, DELIVERIES }
