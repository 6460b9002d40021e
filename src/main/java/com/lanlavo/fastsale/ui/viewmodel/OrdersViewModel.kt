package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.local.offline.OfflineTradeDocumentPrintCache
import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.data.model.RegistrationDTO
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.OfflineConnectionMode
import com.lanlavo.fastsale.util.OrderReceiptFormatter
import com.lanlavo.fastsale.util.SettingsDiagnostics
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reprints a trade document on the thermal printer. onFinished runs on the main thread with null
 * on success or when document printing is off, otherwise with the error text.
 */
internal suspend fun OrdersViewModel.reprintOrderReceipt(
    app: Context,
    operationRows: List<OperationDTO>,
    documentNumber: Int,
    partnerCompanyName: String?,
    printedAt: LocalDateTime,
    onFinished: (String?) -> Unit
) = withContext(Dispatchers.IO) {
    val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    val printerPrefs = AppUserPreferences.prefs(app)
    if (!OrdersViewModel.isDocumentPrintActive(printerPrefs)) {
        withContext(Dispatchers.Main) { onFinished(null) }
        return@withContext
    }
    val printer = OrdersViewModel.resolveThermalPrinter(printerPrefs)!!
    // With no rows, type 2 is assumed.
    val operationType = operationRows.firstOrNull()?.operationType ?: 2
    // A previously printed copy of this document is sent as-is.
    val cached = OfflineTradeDocumentPrintCache.readBytes(app, operationType, documentNumber)
    if (cached != null) {
        val err = SettingsDiagnostics.sendThermalEscPos(app, printer.type, printer.address, cached, printer.protocol)
        withContext(Dispatchers.Main) { onFinished(err) }
        return@withContext
    }
    val hasExplicitOffline = OfflineConnectionMode.isExplicitOffline(app)
    // A failed call, an unsuccessful response or an empty body all fall back to the rows passed
    // in, as does an empty local lookup in offline mode.
    val resolvedRows = if (!hasExplicitOffline) {
        runCatching {
            api.getOperations(
                type = operationType,
                tradeDocument = documentNumber,
                pageSize = 2000,
            )
        }.getOrNull()?.takeIf { it.isSuccessful }?.body().orEmpty().ifEmpty { operationRows }
    } else {
        val repo = OfflineRepository.get(app)
        repo.localDocumentOperations(documentNumber, operationType).ifEmpty { operationRows }
    }
    val (reprintLabel, rows) = resolveThermalReprintRows(resolvedRows)
    // This is reported through onFinished as an error, not as success.
    if (rows.isEmpty()) {
        withContext(Dispatchers.Main) { onFinished("Duplicate: N/A") }
        return@withContext
    }
    // A missing, blank or unparsable registration gives null rather than failing the reprint.
    val registration = runCatching {
        val registrationJson = prefs.getString("registration_json", null)?.trim().orEmpty()
        if (registrationJson.isEmpty()) null else Gson().fromJson(registrationJson, RegistrationDTO::class.java)
    }.getOrNull()
    val orderSample = resolvedRows.firstOrNull()
    val userName = orderSample?.userName2?.trim()?.ifEmpty { null }
        ?: orderSample?.userName?.trim()?.ifEmpty { null }
        ?: prefs.getString("user_name", "").orEmpty()
    // A stored 150 becomes 100 and -5 becomes 0.
    val maxDiscountPercent = prefs.getFloat("max_discount_percent", 100f).toDouble().coerceIn(0.0, 100.0)
    val vatIncluded = prefs.getBoolean("vat_included", true)
    val resolvedPartnerCompany = partnerCompanyForReceiptFromOperation(orderSample) ?: partnerCompanyName?.trim()?.ifEmpty { null }
    val resolvedPartnerBulstat = orderSample?.partnerBulstat?.trim()?.ifEmpty { null }
    val resolvedPartnerCity = partnerCityForReceiptFromOperation(orderSample)
    val resolvedPartnerAddress = partnerAddressForReceiptFromOperation(orderSample)
    val isFromWarehouse = operationType == 1
    val resolvedPrintedObjectName = orderSample?.objectName2?.trim()?.ifEmpty { null }
        ?: orderSample?.objectName?.trim()?.ifEmpty { null }
    // Previous debt applies only to non-warehouse documents with a positive partner id. A failed
    // balance fetch leaves it null and the receipt still prints.
    val resolvedPartnerPreviousDebt = if (isFromWarehouse) {
        null
    } else {
        val partnerId = orderSample?.partnerId ?: 0
        if (partnerId <= 0) {
            null
        } else {
            runCatching { fetchPartnerOpenBalance(partnerId, orderSample?.objectId).toDouble() }.getOrNull()
        }
    }
    // The time recorded on the operations wins over the caller's printedAt.
    val previewReceiptPrintedTime = resolvePrintedAtFromOperations(resolvedRows) ?: printedAt
    val payload = OrderReceiptFormatter.withEscPosSettings(printer.protocol, printer.codePage) {
        OrderReceiptFormatter.buildEscPos(
            registration,
            rows,
            0.0,
            maxDiscountPercent,
            userName,
            documentNumber,
            resolvedPartnerCompany,
            resolvedPartnerBulstat,
            resolvedPartnerCity,
            resolvedPartnerAddress,
            printer.paperMm,
            previewReceiptPrintedTime,
            vatIncluded,
            reprintLabel,
            true,
            OrderReceiptFormatter.ReceiptTemplateType.SALE,
            resolvedPrintedObjectName,
            unpaidBalanceForPrint = resolvedPartnerPreviousDebt,
        )
    }
    val err = SettingsDiagnostics.sendThermalEscPos(app, printer.type, printer.address, payload, printer.protocol)
    if (err == null) {
        // Cached only after a successful send, so a failed print is rebuilt from fresh data next
        // time and later reprints send the same bytes.
        OfflineTradeDocumentPrintCache.save(app, operationType, documentNumber, payload)
    }
    withContext(Dispatchers.Main) { onFinished(err) }
}
