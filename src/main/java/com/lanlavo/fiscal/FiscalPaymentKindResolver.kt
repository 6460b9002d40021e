package com.lanlavo.fiscal

enum class FiscalPaymentKind { CASH, CARD, BANK }

/** Вид плащане за ФУ по начина на плащане от мениджъра (1 брой, 2 превод, 3 карта). */
object FiscalPaymentKindResolver {

    fun fromPaymentMethod(paymentMethod: Int, paymentTypeName: String?): FiscalPaymentKind {
        val name = paymentTypeName.orEmpty().lowercase()
        return when {
            paymentMethod == 1 -> FiscalPaymentKind.CASH
            paymentMethod == 2 -> FiscalPaymentKind.BANK
            paymentMethod == 3 -> FiscalPaymentKind.CARD
            // Other methods count as card, as in the settlement filters, unless the name says
            // otherwise.
            "брой" in name -> FiscalPaymentKind.CASH
            "превод" in name || "банк" in name -> FiscalPaymentKind.BANK
            else -> FiscalPaymentKind.CARD
        }
    }

    /** Код на плащане в цифров формат (Group C): 0 брой, 1 карта, 2 банка. */
    fun datecsPaidMode(kind: FiscalPaymentKind): String = when (kind) {
        FiscalPaymentKind.CASH -> "0"
        FiscalPaymentKind.CARD -> "1"
        FiscalPaymentKind.BANK -> "2"
    }

    /** Код на плащане в буквен формат (Daisy): P брой, C карта, N банка. */
    fun daisyPaidMode(kind: FiscalPaymentKind): String = when (kind) {
        FiscalPaymentKind.CASH -> "P"
        FiscalPaymentKind.CARD -> "C"
        FiscalPaymentKind.BANK -> "N"
    }
}
