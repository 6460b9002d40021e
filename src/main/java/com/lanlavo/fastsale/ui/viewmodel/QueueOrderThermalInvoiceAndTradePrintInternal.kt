/*
 * Builds ESC/POS byte payloads for an invoice and a sale document from one order's rows and
 * partner data, then sends them to the resolved thermal printer in sequence. The invoice goes
 * first, as an original and a copy in one dual send. The sale document is built and sent only when
 * that send returns no error. Toasts are posted on the main dispatcher before and after printing,
 * while payload building, the balance lookup and sending run in the caller's context. A
 * successfully printed sale document with a positive number is saved to the offline print cache.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import com.lanlavo.fastsale.data.local.offline.OfflineTradeDocumentPrintCache
import com.lanlavo.fastsale.util.OrderReceiptFormatter
import com.lanlavo.fastsale.util.SettingsDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Prints the invoice (original + copy) on the thermal printer and, if that succeeds, the trade document. */
internal suspend fun queueOrderThermalInvoiceAndTradePrintInternal(
    ctx: Context,
    receiptUserName: String?,
    prefs: SharedPreferences,
    unpaidAfterSettlement: Double?,
    partnerId: Int?,
    rp: OrdersViewModel.Companion.ResolvedThermalPrinter,
    documentNumber: Int,
    ordersViewModel: OrdersViewModel,
    objectIdForBalance: Int?,
    rows: List<OrderRow>,
    documentDiscountPercent: Double,
    maxDiscountPercent: Double,
    partnerNameTax: String?,
    partnerName: String?,
    partnerBulstat: String?,
    partnerCityTax: String?,
    partnerCity: String?,
    partnerAddressTax: String?,
    partnerAddress: String?,
    vatIncluded: Boolean,
    note: String,
    objectDisplayName: String?,
    invoiceNumberText: String?,
    paymentTypeName: String?,
    paymentMethod: Int,
    partnerTaxNo: String?,
    partnerMol: String?,
    settlementPaidAmount: Double?
) {
        // Loaded once and shared by both payload builders, so the invoice and the sale document
        // print the same registration data.
        val registrationDto = OrdersViewModel.loadRegistrationDto(ctx)
        // Explicit receipt user name wins; otherwise fall back to the stored one.
        val userName = receiptUserName?.trim()?.takeIf { it.isNotEmpty() }
            ?: prefs.getString("user_name", "") ?: ""
        // The invoice prefers the tax-specific partner name, city and address and falls back to
        // the general ones. It passes invoiceNumberText as the order number and a null
        // documentNumber. Only copyTitle varies between calls, so the original and the copy differ
        // just by their label.
        fun invoicePayload(copyTitle: String?): ByteArray {
            return OrderReceiptFormatter.withEscPosSettings(
                rp.protocol,
                rp.codePage
            ) {
                // For example, a null partnerCityTax with partnerCity "X" gives town "X".
                val town = partnerCityTax ?: partnerCity
                val address = partnerAddressTax ?: partnerAddress
                OrderReceiptFormatter.buildEscPos(
                    registrationDto,
                    rows,
                    documentDiscountPercent,
                    maxDiscountPercent,
                    objectDisplayName = objectDisplayName,
                    paperMm = rp.paperMm,
                    userName = userName,
                    documentNote = note.trim().takeIf { it.isNotEmpty() },
                    templateType = OrderReceiptFormatter.ReceiptTemplateType.INVOICE,
                    orderNumberText = invoiceNumberText,
                    partnerName = partnerNameTax ?: partnerName,
                    partnerMol = partnerMol,
                    documentVatEnabled = vatIncluded,
                    partnerBulstat = partnerBulstat,
                    partnerCity = town,
                    partnerAddress = address,
                    paymentTypeName = paymentTypeName,
                    paymentMethod = paymentMethod,
                    copyLabel = copyTitle,
                    partnerTaxNo = partnerTaxNo,
                    documentNumber = null
                )
            }
        }
        // The sale document uses the general partner fields and the numeric documentNumber. It
        // adds the past-due balance and the settlement offset, and it takes no copy label.
        fun tradePayload(pastDue: Double?): ByteArray {
            return OrderReceiptFormatter.withEscPosSettings(
                rp.protocol,
                rp.codePage
            ) {
                OrderReceiptFormatter.buildEscPos(
                    registrationDto,
                    rows,
                    documentDiscountPercent,
                    maxDiscountPercent,
                    objectDisplayName = objectDisplayName,
                    paperMm = rp.paperMm,
                    userName = userName,
                    documentNote = note.trim().takeIf { it.isNotEmpty() },
                    templateType = OrderReceiptFormatter.ReceiptTemplateType.SALE,
                    partnerName = partnerName,
                    documentVatEnabled = vatIncluded,
                    partnerBulstat = partnerBulstat,
                    partnerCity = partnerCity,
                    partnerAddress = partnerAddress,
                    paymentTypeName = paymentTypeName,
                    documentNumber = documentNumber,
                    unpaidBalanceForPrint = pastDue,
                    settlementOffsetAmount = settlementPaidAmount
                )
            }
        }
        // An unpaid amount passed in from the settlement is clamped at zero, so -12.5 prints as
        // 0.0. Only when that amount is null and partnerId is positive is the open balance
        // fetched, and any exception there becomes null. A null or zero partnerId gives null
        // directly.
        val pastDue = unpaidAfterSettlement?.coerceAtLeast(0.0)
            ?: if (partnerId != null && partnerId > 0) {
                runCatching {
                    ordersViewModel.fetchPartnerOpenBalance(partnerId, objectIdForBalance)
                }.getOrNull()
            } else null
        // Toasts are shown on the main dispatcher, since this function may run on a background
        // one.
        withContext(Dispatchers.Main) {
            showThermalPrintingToast(true, ctx)
        }
        // Both invoice payloads are built before the send. A null result means success, and any
        // other value is the error text.
        val invErr = SettingsDiagnostics.sendThermalEscPosDual(
            context = ctx,
            printerType = rp.type,
            address = rp.address,
            escPos = invoicePayload("Оригинал"),
            escPosCopy = invoicePayload("Копие"),
            thermalProtocol = rp.protocol
        )
        // If the invoice fails, the function stops here. The sale document is then neither printed
        // nor cached, and only the invoice error is shown.
        if (invErr != null) {
            withContext(Dispatchers.Main) {
                showThermalPrintResultToast(invErr, ctx)
            }
            return
        }
        // The bytes are kept in a variable so that the cache stores exactly what was sent.
        val trBytes = tradePayload(pastDue)
        val trErr = SettingsDiagnostics.sendThermalEscPos(
            ctx,
            rp.type,
            rp.address,
            trBytes,
            rp.protocol
        )
        // Only a successful print with a positive documentNumber is cached, so a documentNumber of
        // 0 is never saved.
        if (trErr == null && documentNumber > 0) {
            OfflineTradeDocumentPrintCache.save(
                ctx,
                2,
                documentNumber,
                trBytes
            )
        }
        // Reports the outcome of the sale document print, either success or its error.
        withContext(Dispatchers.Main) {
            showThermalPrintResultToast(trErr, ctx)
        }
}
