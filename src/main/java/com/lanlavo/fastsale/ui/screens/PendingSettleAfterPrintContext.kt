/*
 * Bundles a settlement payment request with its amount, documents, partner and payment type, plus
 * an optional sale-document print choice that may be null, as one immutable value.
 */
package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PaymentTypeDTO
import com.lanlavo.fastsale.data.model.SettleDocumentRequestDTO
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO

data class PendingSettleAfterPrintContext(
    val settleRequest: SettlePaymentsRequestDTO,
    val amountToSettle: Double,
    val saleDocPrintChoice: SettlementPrintChoice?,
    val settlementDocs: List<SettleDocumentRequestDTO>,
    val partner: PartnerDTO,
    val selectedType: PaymentTypeDTO
)
