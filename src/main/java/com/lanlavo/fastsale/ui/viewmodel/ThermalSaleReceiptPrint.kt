/*
 * Prints a sale receipt on the resolved thermal printer. It builds ESC/POS bytes from the sale
 * source, the stored registration and the deferred settlement details for the same document, then
 * sends them. On success the bytes are cached by operation type and document number. All work runs
 * on the IO dispatcher, between a printing toast and a result toast, and a send error becomes a
 * failed Result.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastsale.data.local.offline.OfflineTradeDocumentPrintCache
import com.lanlavo.fastsale.data.model.RegistrationDTO
import com.lanlavo.fastsale.util.OrderReceiptFormatter
import com.lanlavo.fastsale.util.SettingsDiagnostics
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ESC/POS бележка за продажба чрез термичен принтер.
 * [operationType] / [documentNumber] — търгов документ за offline кеш.
 */
suspend fun OrdersViewModel.performThermalSaleReceiptPrint(
    ctx: Context,
    rp: OrdersViewModel.Companion.ResolvedThermalPrinter,
    operationType: Int,
    documentNumber: Int,
    source: OrdersViewModel.FiscalSalePrintSource,
    paymentTypeName: String? = null,
    /** Неплатен дълг преди плащането (отрицателните стойности се печатат като 0). */
    unpaidDebtBeforePayment: Double? = null,
): Result<Unit> =
    withContext(Dispatchers.IO) {
        // Shown before any work starts; the helper switches to the main thread itself.
        showThermalPrintingToast(ctx)

        val prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // A missing, blank or unparsable registration JSON yields null instead of failing the
        // print, because runCatching absorbs Gson parse errors.
        val registration = runCatching {
            prefs.getString("registration_json", null)?.trim().orEmpty()
                .takeIf { it.isNotEmpty() }
                ?.let { json -> Gson().fromJson(json, RegistrationDTO::class.java) }
        }.getOrNull()
        // Deferred details apply only when both operation type and document number match.
        // Otherwise the partner, note and object fields below get null, and the operator name
        // falls back to the stored user name.
        val deferredPrint = deferredSettlementReceiptPrint?.takeIf {
            it.operationType == operationType && it.documentNumber == documentNumber
        }

        // The formatter applies the printer's protocol and code page while building, so the bytes
        // match the target printer.
        val escBytes = OrderReceiptFormatter.withEscPosSettings(rp.protocol, rp.codePage) {
            OrderReceiptFormatter.buildEscPos(
                dto = registration,
                rows = source.rows,
                documentDiscountPercent = source.documentDiscountPercent,
                maxDiscountPercent = source.maxDiscountPercent,
                userName = deferredPrint?.operatorPrintName?.trim()?.takeIf { it.isNotEmpty() }
                    ?: prefs.getString("user_name", "").orEmpty(),
                documentNumber = documentNumber,
                partnerName = source.partnerName,
                partnerBulstat = deferredPrint?.partnerBulstat,
                partnerCity = deferredPrint?.partnerCity,
                partnerAddress = deferredPrint?.partnerAddress,
                paperMm = rp.paperMm,
                documentVatEnabled = source.vatIncluded,
                documentNote = deferredPrint?.note?.trim()?.takeIf { it.isNotEmpty() },
                pricesIncludeCumulativeAutomaticDiscount = source.pricesAlreadyDiscounted,
                objectDisplayName = deferredPrint?.objectPrintName,
                paymentTypeName = paymentTypeName,
                partnerTaxNo = deferredPrint?.partnerTaxNo,
                partnerMol = deferredPrint?.partnerMol,
                unpaidBalanceForPrint = unpaidDebtBeforePayment?.coerceAtLeast(0.0),
            )
        }
        // A null result means the send succeeded; any message drives both the cache decision and
        // the toast.
        val sendErr = SettingsDiagnostics.sendThermalEscPos(
            ctx,
            rp.type,
            rp.address,
            escBytes,
            rp.protocol,
        )
        // Only receipts that were sent are cached, so a failed print leaves no cached copy for
        // this document.
        if (sendErr == null) {
            OfflineTradeDocumentPrintCache.save(ctx, operationType, documentNumber, escBytes)
        }
        showThermalPrintResult(ctx, sendErr)
        // The send error text becomes the exception message.
        if (sendErr == null) Result.success(Unit) else Result.failure(IllegalStateException(sendErr))
    }
