/*
 * Builds ESC/POS receipt bytes for an order, sends them to the resolved thermal printer and, on
 * success, caches them for later reprint. queueOrderThermalPrintInternal works out the template
 * type, the receipt user and the unpaid balance. It shows a progress toast on the main thread and
 * builds an "Оригинал" payload through buildPayload. In invoice or credit-note mode it also builds
 * a "Копие" payload and sends both together. A successful print with a positive document number is
 * saved to OfflineTradeDocumentPrintCache before the result toast is shown.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import com.lanlavo.fastsale.data.local.offline.OfflineTradeDocumentPrintCache
import com.lanlavo.fastsale.data.model.RegistrationDTO
import com.lanlavo.fastsale.util.OrderReceiptFormatter
import com.lanlavo.fastsale.util.SettingsDiagnostics
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** ESC/POS печат на документа; при фактура/кредитно известие — оригинал и копие. */
internal suspend fun OrdersViewModel.queueOrderThermalPrintInternal(
    printMode: OrdersViewModel.SubmitPrintMode,
    ctx: Context,
    note: String,
    prefs: SharedPreferences,
    rows: List<OrderRow>,
    documentDiscountPercent: Double,
    maxDiscountPercent: Double,
    documentNumber: Int?,
    partnerName: String?,
    partnerBulstat: String?,
    partnerCity: String?,
    partnerAddress: String?,
    vatIncluded: Boolean,
    pricesAlreadyDiscounted: Boolean,
    objectDisplayName: String?,
    invoiceNumberText: String?,
    invoiceDate: LocalDate?,
    paymentTypeName: String?,
    paymentMethod: Int,
    receiptUserName: String?,
    rp: OrdersViewModel.Companion.ResolvedThermalPrinter,
    receiptTemplateType: OrderReceiptFormatter.ReceiptTemplateType?,
    partnerTaxNo: String?,
    partnerMol: String?,
    relatedInvoiceNumberText: String?,
    relatedInvoiceDate: LocalDate?,
    precomputedUnpaidBalance: Double?,
    partnerId: Int?,
    objectIdForBalance: Int?,
    receiptOperationType: Int?,
    settlementPaidAmount: Double?,
    protocolFromStornoNumber: Int?,
) {
    // True only for INVOICE and CREDIT_NOTE modes; it controls whether a copy is printed, whether
    // the unpaid balance is skipped and which cache branch applies.
    val includeInvoiceUnderscoreRule =
        printMode == OrdersViewModel.SubmitPrintMode.INVOICE ||
            printMode == OrdersViewModel.SubmitPrintMode.CREDIT_NOTE
    // Loaded once and shared by both payloads, so original and copy carry the same registration
    // data.
    val dtoLocal = OrdersViewModel.loadRegistrationDto(ctx)
    // A non-blank explicit name wins after trimming, e.g. "  Op1 " becomes "Op1"; otherwise the
    // stored "user_name" preference is used, so the result is never null.
    val receiptUser = (receiptUserName?.trim()?.takeIf { it.isNotEmpty() }
        ?: prefs.getString("user_name", "") ?: "")
    // An explicit template type overrides the print mode, so a caller can request
    // COMPLAINT_PROTOCOL or STORNO even though the mode only maps to invoice, credit note or sale.
    val templateType = receiptTemplateType ?: when (printMode) {
        OrdersViewModel.SubmitPrintMode.INVOICE -> OrderReceiptFormatter.ReceiptTemplateType.INVOICE
        OrdersViewModel.SubmitPrintMode.CREDIT_NOTE -> OrderReceiptFormatter.ReceiptTemplateType.CREDIT_NOTE
        else -> OrderReceiptFormatter.ReceiptTemplateType.SALE
    }
    // Worked cases for a sale: a precomputed -12.5 prints 0.0, a null precomputed value with
    // partnerId 0 prints no balance, and a failed lookup also prints none instead of stopping the
    // print.
    val receiptUnpaidBalance = when {
        // Неплатеният остатък се печата само при продажбени бележки (не при фактура и протокол).
        !includeInvoiceUnderscoreRule &&
            templateType != OrderReceiptFormatter.ReceiptTemplateType.COMPLAINT_PROTOCOL -> {
            // Only a null precomputed value triggers a fetch; negative precomputed values are
            // clamped to zero.
            precomputedUnpaidBalance?.coerceAtLeast(0.0)
                ?: run {
                    val pid = partnerId
                    when {
                        // A missing or non-positive partner id skips the lookup entirely.
                        pid == null || pid <= 0 -> null
                        else -> runCatching {
                            // Any exception from the balance lookup becomes null through
                            // runCatching.
                            fetchPartnerOpenBalance(pid, objectIdForBalance)
                        }.getOrNull()
                    }
                }
        }
        else -> null
    }
    // Toasts are shown on the main dispatcher; the rest of the work stays on the caller's
    // dispatcher.
    withContext(Dispatchers.Main) {
        showThermalPrintingToast(includeInvoiceUnderscoreRule, ctx)
    }
    // Original and copy are built from identical arguments and differ only in the copy label
    // passed to the formatter.
    val escInvoice = buildPayload(
        "Оригинал",
        rp,
        note,
        dtoLocal,
        rows,
        documentDiscountPercent,
        maxDiscountPercent,
        receiptUser,
        documentNumber,
        partnerName,
        partnerBulstat,
        partnerCity,
        partnerAddress,
        vatIncluded,
        pricesAlreadyDiscounted,
        templateType,
        objectDisplayName,
        invoiceNumberText,
        invoiceDate,
        paymentTypeName,
        paymentMethod,
        partnerTaxNo,
        partnerMol,
        relatedInvoiceNumberText,
        relatedInvoiceDate,
        receiptUnpaidBalance,
        settlementPaidAmount,
        protocolFromStornoNumber,
    )
    // Non-null exactly in invoice and credit-note modes; its presence selects the dual send below.
    val escCopy = if (includeInvoiceUnderscoreRule) {
        buildPayload(
            "Копие",
            rp,
            note,
            dtoLocal,
            rows,
            documentDiscountPercent,
            maxDiscountPercent,
            receiptUser,
            documentNumber,
            partnerName,
            partnerBulstat,
            partnerCity,
            partnerAddress,
            vatIncluded,
            pricesAlreadyDiscounted,
            templateType,
            objectDisplayName,
            invoiceNumberText,
            invoiceDate,
            paymentTypeName,
            paymentMethod,
            partnerTaxNo,
            partnerMol,
            relatedInvoiceNumberText,
            relatedInvoiceDate,
            receiptUnpaidBalance,
            settlementPaidAmount,
            protocolFromStornoNumber,
        )
    } else {
        null
    }
    // A null printError means the send succeeded; it gates the cache step and picks the final
    // toast.
    val printError = if (escCopy != null) {
        SettingsDiagnostics.sendThermalEscPosDual(
            ctx,
            rp.type,
            rp.address,
            escInvoice,
            escCopy,
            thermalProtocol = rp.protocol
        )
    } else {
        SettingsDiagnostics.sendThermalEscPos(
            ctx,
            rp.type,
            rp.address,
            escInvoice,
            rp.protocol
        )
    }
    if (printError == null) {
        // Copied to a local so the null and positive checks smart-cast.
        val receiptDocNum = documentNumber
        if (receiptDocNum != null && receiptDocNum > 0) {
            // The operation type falls back to 2 when it is missing or not positive, e.g. null or
            // 0 gives 2, while 5 stays 5.
            val opt = receiptOperationType?.takeIf { it > 0 } ?: 2
            // Branches are tested in order and at most one save happens. An invoice-mode print
            // whose template is neither CREDIT_NOTE nor COMPLAINT_PROTOCOL matches none and is not
            // cached, and neither is any other template outside SALE and STORNO.
            when {
                // Credit notes store both original and copy under the "credit" tag.
                includeInvoiceUnderscoreRule &&
                    templateType == OrderReceiptFormatter.ReceiptTemplateType.CREDIT_NOTE ->
                    OfflineTradeDocumentPrintCache.save(
                        ctx, opt, receiptDocNum, escInvoice, "credit", escCopy
                    )
                // Protocols store only the original, even when a copy was printed.
                templateType == OrderReceiptFormatter.ReceiptTemplateType.COMPLAINT_PROTOCOL ->
                    OfflineTradeDocumentPrintCache.save(ctx, opt, receiptDocNum, escInvoice, "protocol")
                !includeInvoiceUnderscoreRule &&
                    (templateType == OrderReceiptFormatter.ReceiptTemplateType.SALE ||
                        templateType == OrderReceiptFormatter.ReceiptTemplateType.STORNO) ->
                    OfflineTradeDocumentPrintCache.save(ctx, opt, receiptDocNum, escInvoice)
            }
        }
    }
    // Shown after any cache save; printError decides which result message the toast reports.
    withContext(Dispatchers.Main) {
        showThermalPrintResultToast(printError, ctx)
    }
}

/**
 * Runs buildEscPos inside withEscPosSettings so the printer's protocol and code page apply while
 * the bytes are generated. Paper width also comes from the printer, and a blank note is passed as
 * null.
 */
private fun buildPayload(
    copyLabel: String,
    printer: OrdersViewModel.Companion.ResolvedThermalPrinter,
    note: String,
    dtoLocal: RegistrationDTO,
    rows: List<OrderRow>,
    documentDiscountPercent: Double,
    maxDiscountPercent: Double,
    receiptUser: String,
    savedDocumentNumber: Int?,
    partnerName: String?,
    partnerBulstat: String?,
    partnerCity: String?,
    partnerAddress: String?,
    documentVatEnabled: Boolean,
    receiptPricesIncludeCumulativeAutomaticDiscount: Boolean,
    templateType: OrderReceiptFormatter.ReceiptTemplateType,
    objectDisplayName: String?,
    orderNumberText: String?,
    receiptDocumentDate: LocalDate?,
    receiptPaymentTypeName: String?,
    receiptPaymentMethod: Int,
    receiptPartnerTaxNo: String?,
    receiptPartnerMol: String?,
    relatedInvoiceNumberText: String?,
    relatedInvoiceDate: LocalDate?,
    receiptUnpaidBalance: Double?,
    settlementPaidAmount: Double?,
    protocolNumberForPrint: Int?,
): ByteArray = OrderReceiptFormatter.withEscPosSettings(printer.protocol, printer.codePage) {
    // Several arguments are renamed here: savedDocumentNumber becomes documentNumber, and
    // protocolNumberForPrint becomes protocolNumber, which receives the caller's
    // protocolFromStornoNumber.
    OrderReceiptFormatter.buildEscPos(
        dto = dtoLocal,
        rows = rows,
        documentDiscountPercent = documentDiscountPercent,
        maxDiscountPercent = maxDiscountPercent,
        userName = receiptUser,
        documentNumber = savedDocumentNumber,
        partnerName = partnerName,
        partnerBulstat = partnerBulstat,
        partnerCity = partnerCity,
        partnerAddress = partnerAddress,
        paperMm = printer.paperMm,
        documentVatEnabled = documentVatEnabled,
        documentNote = note.trim().ifEmpty { null },
        pricesIncludeCumulativeAutomaticDiscount = receiptPricesIncludeCumulativeAutomaticDiscount,
        templateType = templateType,
        objectDisplayName = objectDisplayName,
        orderNumberText = orderNumberText,
        receiptDocumentDate = receiptDocumentDate,
        paymentTypeName = receiptPaymentTypeName,
        paymentMethod = receiptPaymentMethod,
        partnerTaxNo = receiptPartnerTaxNo,
        partnerMol = receiptPartnerMol,
        copyLabel = copyLabel,
        relatedInvoiceNumberText = relatedInvoiceNumberText,
        relatedInvoiceDate = relatedInvoiceDate,
        unpaidBalanceForPrint = receiptUnpaidBalance,
        settlementOffsetAmount = settlementPaidAmount,
        protocolNumber = protocolNumberForPrint,
    )
}
