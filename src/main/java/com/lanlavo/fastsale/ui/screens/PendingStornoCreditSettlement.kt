/*
 * An immutable value for a pending storno credit settlement: the recorded amount, optional
 * document numbers, partner, payment type and print choices.
 */
package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PaymentTypeDTO
import com.lanlavo.fastsale.data.model.SettleDocumentRequestDTO
import com.lanlavo.fastsale.util.StornoSettlementPrintChoice

/**
 * Both document numbers may be null. `printChoice` and `openStornoPrintChoices` default to null,
 * while `settlementDocs` defaults to an empty list, so callers may omit all three.
 */
data class PendingStornoCreditSettlement(
    val recorded: Double,
    val creditNoteDocNo: Int?,
    val stornoDocNo: Int?,
    val partner: PartnerDTO,
    val paymentType: PaymentTypeDTO,
    val printChoice: StornoSettlementPrintChoice? = null,
    val settlementDocs: List<SettleDocumentRequestDTO> = emptyList(),
    val openStornoPrintChoices: List<StornoSettlementPrintChoice>? = null
)
