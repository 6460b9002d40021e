package com.lanlavo.fiscal

/** Интервал на номерата на фактурите във ФУ: следващ номер [current] в [start]..[end]. */
data class FiscalInvoiceInterval(
    val current: Long,
    val start: Long,
    val end: Long,
)

object FiscalInvoiceNumberParser {
    /** Invoice numbers are written with up to 10 digits, often zero-padded. */
    fun parse(invoiceNumber: String): Long =
        invoiceNumber.trim().takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.toLongOrNull()
            ?: throw IllegalArgumentException("Невалиден номер на фактура: $invoiceNumber")

    fun display(invoiceNumber: String): String = parse(invoiceNumber).toString().padStart(10, '0')
}

object FiscalInvoiceIntervalSync {
    private const val MAX_INVOICE_NUMBER = 9_999_999_999L

    /**
     * Starts the device's interval at the requested number, so that it is the next one issued.
     * The end is kept when it still lies ahead, otherwise it becomes the largest number.
     */
    fun prepareInterval(
        interval: FiscalInvoiceInterval,
        invoiceNumber: String,
        setInterval: (start: Long, end: Long) -> Unit,
    ) {
        val target = FiscalInvoiceNumberParser.parse(invoiceNumber)
        val end = if (interval.end >= target) interval.end else MAX_INVOICE_NUMBER
        setInterval(target, end)
    }
}
