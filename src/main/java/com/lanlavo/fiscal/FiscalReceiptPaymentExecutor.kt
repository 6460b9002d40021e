package com.lanlavo.fiscal

import java.math.BigDecimal

/** Стъпки на плащането при затваряне на фискален бон. */
object FiscalReceiptPaymentExecutor {

    data class PaymentStep(val label: String, val paidMode: String, val amount: BigDecimal)

    /** The whole total is paid in the kind of the primary payment, in the brand's code. */
    fun paymentSteps(brand: FiscalBrand, total: BigDecimal, primaryPayment: FiscalPayment): List<PaymentStep> {
        val paidMode = when (brand) {
            FiscalBrand.DAISY -> FiscalPaymentKindResolver.daisyPaidMode(primaryPayment.kind)
            else -> FiscalPaymentKindResolver.datecsPaidMode(primaryPayment.kind)
        }
        return listOf(PaymentStep(label = "", paidMode = paidMode, amount = total))
    }
}
