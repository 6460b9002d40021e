package com.lanlavo.fiscal

import java.math.BigDecimal
import java.time.LocalDate

/** Ред на фискален бон: [vatGroup] е буквата на данъчната група (А, Б, В, Г). */
data class FiscalSaleLine(
    val name: String,
    val vatGroup: String,
    val unitPrice: BigDecimal,
    val quantity: BigDecimal,
)

data class FiscalPayment(
    val kind: FiscalPaymentKind,
    val amount: BigDecimal,
)

/** Данни на купувача за фискална фактура. */
data class FiscalInvoiceBuyer(
    val eik: String,
    val name: String,
    val address: String = "",
    val mol: String = "",
    val vatNumber: String = "",
)

/**
 * Фискален бон (или фискална фактура при [invoiceBuyer]). [detailLines] се печатат като свободен
 * текст преди артикулите, пренесени на [printColumns] знака.
 */
data class FiscalSaleDocument(
    val operatorNumber: String,
    val operatorPassword: String,
    val lines: List<FiscalSaleLine>,
    val payments: List<FiscalPayment>,
    val tillNumber: String = "1",
    val uniqueSaleNumber: String? = null,
    val detailLines: List<String> = emptyList(),
    val invoiceBuyer: FiscalInvoiceBuyer? = null,
    val invoiceNumber: String? = null,
    val printColumns: Int = FiscalPrintColumnsPolicy.COLUMNS_56_MM,
)

/**
 * Сторно бон по оригиналната касова бележка: УНП, номер, дата и час, номер на фискалната памет.
 * [stornoReason]: E (операторска грешка), R (връщане/рекламация), T (намаляване на данъчната основа).
 */
data class FiscalStornoDocument(
    val operatorNumber: String,
    val operatorPassword: String,
    val originalUnp: String,
    val originalReceiptNumber: String,
    val originalDateTime: String,
    val originalFmNumber: String,
    val stornoReason: String,
    val lines: List<FiscalSaleLine>,
    val payments: List<FiscalPayment>,
    val tillNumber: String = "1",
    val detailLines: List<String> = emptyList(),
    val printColumns: Int = FiscalPrintColumnsPolicy.COLUMNS_56_MM,
)

/** Кредитно известие към фактура: сторно бонът и номерът на известието. */
data class FiscalCreditDocument(
    val storno: FiscalStornoDocument,
    val creditNoteNumber: String,
)

data class FiscalInvoiceDocument(
    val sale: FiscalSaleDocument,
)

/** Нефискален бон (напр. оригинал и копие на фактура). */
data class FiscalNonFiscalDocument(
    val lines: List<String>,
    val useFiscalFreeTextWrapping: Boolean = false,
    val printColumns: Int = FiscalPrintColumnsPolicy.COLUMNS_56_MM,
)

data class FiscalPrintResult(
    val receiptNumber: String? = null,
    val receiptSum: String? = null,
    val invoiceNumber: String? = null,
    val uniqueSaleNumber: String? = null,
    val fiscalMemorySerialNumber: String? = null,
    val receiptDateTime: String? = null,
    val statusMessage: String? = null,
)

data class FiscalPeriodReportRequest(
    val from: LocalDate,
    val to: LocalDate,
)

data class FiscalDeviceStatus(
    val connected: Boolean,
    val serialNumber: String? = null,
    val fiscalMemoryId: String? = null,
    val deviceModel: String? = null,
    val fiscalized: Boolean? = null,
    val message: String? = null,
)
