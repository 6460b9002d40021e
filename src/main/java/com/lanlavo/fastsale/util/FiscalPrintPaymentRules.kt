package com.lanlavo.fastsale.util

import com.lanlavo.fiscal.FiscalPaymentKind
import com.lanlavo.fiscal.FiscalPaymentKindResolver

/** Кога плащането минава през фискален бон и как се отбелязва в плащането към мениджъра. */
object FiscalPrintPaymentRules {

    /** Отбелязване на плащане, за което е издаден фискален бон. */
    const val FISCAL_RECEIPT_TRANSACTION_NUMBER = "ФБ"

    /** A bank transfer is paid outside the till, so it gets no fiscal bon. */
    fun blocksFiscalBonPrint(paymentMethod: Int, paymentTypeName: String?): Boolean =
        FiscalPaymentKindResolver.fromPaymentMethod(paymentMethod, paymentTypeName) == FiscalPaymentKind.BANK

    /** Transaction number of a payment whose fiscal bon was printed; none for a bank transfer. */
    fun paymentTransactionNumber(paymentMethod: Int, paymentTypeName: String?): String? =
        if (blocksFiscalBonPrint(paymentMethod, paymentTypeName)) null else FISCAL_RECEIPT_TRANSACTION_NUMBER
}
