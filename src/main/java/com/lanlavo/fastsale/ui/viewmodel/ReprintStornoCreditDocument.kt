/*
 * Reprints a return, credit or complaint-protocol document on the configured thermal printer, as a
 * suspend extension of OrdersViewModel. It first checks that document printing is on and a printer
 * is resolved, then looks for an ESC/POS payload cached for this document and sends that unchanged
 * if one exists. Otherwise it gathers operation rows (passed in, from the offline store, or from
 * the API), derives the receipt fields from them, the stored preferences and meta, builds an
 * original and, for credit notes, a copy, and sends them. Every exit reports through onFinished on
 * the main dispatcher, and the built payload is cached only when the send returns null.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.local.offline.OfflineTradeDocumentPrintCache
import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.data.model.RegistrationDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.data.model.lineNetTotal
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.OfflineConnectionMode
import com.lanlavo.fastsale.util.OrderReceiptFormatter
import com.lanlavo.fastsale.util.OrderReceiptFormatter.ReceiptTemplateType
import com.lanlavo.fastsale.util.SettingsDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Повторна печат на сторно/кредитна/протоколна бележка от заредени операции или локален кеш.
 */
internal suspend fun OrdersViewModel.reprintStornoCreditDocument(
    app: Context,
    operationRows: List<OperationDTO>,
    complaintProtocolOnly: Boolean,
    documentNumber: Int,
    meta: SaleDocumentMetaDTO?,
    onFinished: (String?) -> Unit
) {
    val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    val userPrefs = AppUserPreferences.prefs(app)
    // Returns before any printer, cache or network lookup when document printing is switched off.
    if (!OrdersViewModel.isDocumentPrintActive(userPrefs)) {
        withContext(Dispatchers.Main) {
            onFinished(
                "Бързият печат на документи не е активен."
            )
        }
        return
    }
    val printer = OrdersViewModel.resolveThermalPrinter(userPrefs)
    if (printer == null) {
        withContext(Dispatchers.Main) {
            onFinished(
                "Запазете настройките на принтера, за да печатате повторно."
            )
        }
        return
    }
    // The type comes from the first row, and an empty list defaults it to 34. Only type 27 selects
    // the credit-note layout, the tax-document partner helpers and the extra copy.
    val docType = operationRows.firstOrNull()?.operationType ?: 34
    val forceCreditNoteTemplate = docType == 27
    // The kind is the cache key, and the protocol flag wins over the credit type. For example,
    // flag false with type 27 gives "credit", and flag true with type 27 gives "protocol".
    val kindForBuild = if (complaintProtocolOnly) {
        "protocol"
    } else if (forceCreditNoteTemplate) {
        "credit"
    } else {
        "trade"
    }
    // A cached "trade" payload is accepted only for a non-credit protocol request where no row has
    // a positive srcDocId. An empty operationRows list passes all() and so also falls back to
    // "trade".
    val docTypeFilter = if (complaintProtocolOnly && !forceCreditNoteTemplate) {
        val tradeFollowUpProtocolOnly = operationRows.all { (it.srcDocId ?: 0) <= 0 }
        if (tradeFollowUpProtocolOnly) listOf("trade") else emptyList()
    } else {
        emptyList()
    }
    // A cache hit skips the rebuild and sends the stored bytes. The cache is not rewritten on this
    // path.
    OfflineTradeDocumentPrintCache.readPayload(
        context = app,
        operationType = docType,
        documentNumber = documentNumber,
        kind = kindForBuild,
        fallbackKinds = docTypeFilter
    )?.let { stored ->
        val sent = if (stored.copy != null) {
            SettingsDiagnostics.sendThermalEscPosDual(
                context = app,
                printerType = printer.type,
                address = printer.address,
                escPos = stored.original,
                escPosCopy = stored.copy,
                thermalProtocol = printer.protocol
            )
        } else {
            SettingsDiagnostics.sendThermalEscPos(
                context = app,
                printerType = printer.type,
                address = printer.address,
                escPos = stored.original,
                thermalProtocol = printer.protocol
            )
        }
        withContext(Dispatchers.Main) {
            onFinished(sent)
        }
        return
    }
    // Supplied rows take priority. With none, explicit offline mode reads the local store, and any
    // other mode asks the API for up to 2000 operations.
    val opsRaw = if (operationRows.isNotEmpty()) {
        operationRows
    } else if (OfflineConnectionMode.isExplicitOffline(app)) {
        OfflineRepository
            .get(app)
            .localDocumentOperations(
                documentNumber,
                docType
            )
    } else {
        // A thrown exception or an unsuccessful response both become an empty list, which ends in
        // the no-data message below.
        runCatching {
            api.getOperations(
                type = docType,
                tradeDocument = documentNumber,
                pageSize = 2000
            )
        }.getOrNull()
            ?.takeIf { it.isSuccessful }
            ?.body()
            ?: emptyList()
    }
    // Sorting by id makes every later firstOrNull() pick the same lowest-id row for employee,
    // partner, object and time.
    val ops = opsRaw.sortedBy { it.id }
    val rows = stornoOrderRowsFromOperations(ops)
    if (rows.isEmpty()) {
        withContext(Dispatchers.Main) {
            onFinished(
                "Няма данни за печат."
            )
        }
        return
    }
    val employeeFromReceipt = ops.firstOrNull()
    // Uses the first row's userName2, then its userName, then the saved user_name, skipping blank
    // values at each step. The result is never null.
    val employeeNameForReceipt = employeeFromReceipt?.userName2?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: employeeFromReceipt?.userName?.trim()?.takeIf { it.isNotEmpty() }
        ?: prefs.getString("user_name", "")
        .orEmpty()
    val showVatOnReceipt = prefs.getBoolean("vat_included", true)
    // The stored limit is clamped to 0..100 before it is passed as the maximum discount percent.
    val maxDiscountPercent = prefs.getFloat(
        "max_discount_percent",
        100f
    ).toDouble().coerceIn(0.0, 100.0)
    // Takes the first non-blank trimmed note in id order, or null when every note is blank.
    val documentNoteForReceipt = ops.asSequence()
        .mapNotNull { op -> op.note?.trim() }
        .firstOrNull { noteText -> noteText.isNotEmpty() }
    // The four invoice and date fields below are dropped for complaint protocols and come only
    // from meta otherwise.
    val creditNoteInvoiceNumber = if (complaintProtocolOnly) {
        null
    } else {
        meta?.invoiceNumber?.trim()?.takeIf { it.isNotEmpty() }
    }
    val creditNoteRelatedInvoiceNumber = if (complaintProtocolOnly) {
        null
    } else {
        meta?.relatedInvoiceNumber?.trim()?.takeIf { it.isNotEmpty() }
    }
    val creditNoteDate = if (complaintProtocolOnly) {
        null
    } else {
        parseCreditNoteApiDate(meta?.documentDate)
    }
    val creditNoteRelatedInvoiceDate = if (complaintProtocolOnly) {
        null
    } else {
        parseCreditNoteApiDate(meta?.relatedInvoiceDate)
    }
    // A row with a positive srcDocId marks a follow-up. A non-credit set that mixes linked and
    // unlinked rows is a follow-up but not protocol operations, so without the flag it prints with
    // the credit-note template.
    val isTradeFollowUpProtocol =
        !forceCreditNoteTemplate && ops.any { (it.srcDocId ?: 0) > 0 }
    val isProtocolOperations = complaintProtocolOnly ||
        (!forceCreditNoteTemplate && ops.all { (it.srcDocId ?: 0) <= 0 })
    // A protocol number is printed only for an explicit protocol request on a follow-up document,
    // and it reuses documentNumber.
    val creditContinuationDocNumber = if (complaintProtocolOnly && isTradeFollowUpProtocol) {
        documentNumber
    } else {
        null
    }
    val receiptTemplateType = if (isProtocolOperations) {
        ReceiptTemplateType.COMPLAINT_PROTOCOL
    } else {
        ReceiptTemplateType.CREDIT_NOTE
    }
    // An open balance is looked up only for a non-protocol, non-credit document whose first row
    // has a positive partner id.
    val partnerIdForBalance = if (
        !isProtocolOperations &&
        !forceCreditNoteTemplate
    ) {
        ops.firstOrNull()?.partnerId
    } else {
        null
    }
    val objectIdForBalance = if (isProtocolOperations) null else ops.firstOrNull()?.objectId
    // The header total is used only above 1e-4. Otherwise the absolute sum of the line net totals
    // is used, so lines of -12.5 and -7.5 give 20.0.
    val protocolClientTotalForPrint = if (!isProtocolOperations) {
        null
    } else {
        val fromHeader = meta?.documentTotal?.takeIf { it > 1e-4 }
        val fromOps = opsRaw.sumOf { row -> lineNetTotal(row) }
        fromHeader ?: abs(fromOps)
    }
    val partnerBalanceForReceipt = if (
        !isProtocolOperations &&
        !forceCreditNoteTemplate &&
        partnerIdForBalance != null &&
        partnerIdForBalance > 0
    ) {
        // A failed balance fetch gives null instead of ending the reprint.
        runCatching {
            fetchPartnerOpenBalance(
                partnerId = partnerIdForBalance,
                objectId = objectIdForBalance
            )
        }.getOrNull()
    } else {
        null
    }
    // The pair is passed as cash on hand and change given. For a protocol without a positive
    // partner id, the total counts as cash and the change is null.
    val protocolClientPayment = if (!isProtocolOperations) {
        null to null
    } else {
        val partnerId = ops.firstOrNull()?.partnerId ?: 0
        if (partnerId > 0) {
            fetchDocumentSettlementForReprint(
                context = app,
                documentType = docType,
                docNumber = documentNumber,
                partnerId = partnerId,
                objectId = ops.firstOrNull()?.objectId,
                userRealTimeIso = meta?.userRealTime?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: ops.firstOrNull()?.userRealTime?.trim()?.takeIf { it.isNotEmpty() },
                docTotal = protocolClientTotalForPrint ?: 0.0
            )
        } else {
            (protocolClientTotalForPrint ?: 0.0) to null
        }
    }
    // A missing, blank or unparsable registration_json gives a null registration instead of an
    // exception.
    val storedRegistration = runCatching {
        prefs.getString(
            "registration_json",
            null
        )?.trim()
            .orEmpty()
            .takeIf { registrationJson -> registrationJson.isNotEmpty() }
            ?.let { registrationJson ->
                Gson().fromJson(
                    registrationJson,
                    RegistrationDTO::class.java
                )
            }
    }.getOrNull()
    // The copy is built only for type 27 when no protocol was requested.
    val includeCopy = forceCreditNoteTemplate && !complaintProtocolOnly

    // Both payloads share every value derived above and differ only in copyLabel. The printer's
    // protocol and code page are applied around the build.
    fun buildPayload(copyLabel: String = "Оригинал"): ByteArray = OrderReceiptFormatter.withEscPosSettings(
        thermalProtocol = printer.protocol,
        codePage = printer.codePage
    ) {
        OrderReceiptFormatter.buildEscPos(
            dto = storedRegistration,
            rows = rows,
            documentDiscountPercent = 0.0,
            maxDiscountPercent = maxDiscountPercent,
            userName = employeeNameForReceipt,
            documentNumber = if (forceCreditNoteTemplate) {
                null
            } else {
                documentNumber
            },
            partnerName = if (forceCreditNoteTemplate) {
                partnerCompanyForTaxDocumentFromOperation(ops.firstOrNull())
            } else {
                partnerCompanyForReceiptFromOperation(ops.firstOrNull())
            },
            partnerBulstat = ops.firstOrNull()?.partnerBulstat?.trim()?.takeIf { it.isNotEmpty() },
            partnerCity = if (forceCreditNoteTemplate) {
                partnerCityForTaxDocumentFromOperation(ops.firstOrNull())
            } else {
                partnerCityForReceiptFromOperation(ops.firstOrNull())
            },
            partnerAddress = if (forceCreditNoteTemplate) {
                partnerAddressForTaxDocumentFromOperation(
                    ops.firstOrNull()
                )
            } else {
                partnerAddressForReceiptFromOperation(ops.firstOrNull())
            },
            paperMm = printer.paperMm,
            orderNowDateTime = resolvePrintedAtFromOperations(
                operationRows = ops
            )
                ?: parseOperationDateTime(meta?.userRealTime)
                ?: parseOperationDateTime(meta?.documentDate),
            documentVatEnabled = showVatOnReceipt,
            documentNote = documentNoteForReceipt.orEmpty(),
            templateType = receiptTemplateType,
            objectDisplayName = ops.firstOrNull()?.objectName2?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: ops.firstOrNull()?.objectName?.trim()
                    ?.takeIf { it.isNotEmpty() },
            orderNumberText = creditNoteInvoiceNumber,
            receiptDocumentDate = creditNoteDate,
            relatedInvoiceNumberText = creditNoteRelatedInvoiceNumber,
            relatedInvoiceDate = creditNoteRelatedInvoiceDate,
            partnerTaxNo = partnerTaxNoForReceiptFromOperation(
                ops.firstOrNull()
            ),
            partnerMol = if (forceCreditNoteTemplate) {
                partnerMolForTaxDocumentFromOperation(ops.firstOrNull())
            } else {
                partnerMolForReceiptFromOperation(ops.firstOrNull())
            },
            copyLabel = copyLabel,
            unpaidBalanceForPrint = partnerBalanceForReceipt,
            reportCashOnHand = protocolClientPayment.first,
            reportChangeGiven = protocolClientPayment.second,
            protocolNumber = creditContinuationDocNumber
        )
    }

    val payload = buildPayload(
        "Оригинал"
    )
    val payloadCopy = if (includeCopy) {
        buildPayload(
            "Копие"
        )
    } else {
        null
    }
    // When a copy exists, both payloads go to the printer in one dual send.
    val sent = if (payloadCopy != null) {
        SettingsDiagnostics.sendThermalEscPosDual(
            context = app,
            printerType = printer.type,
            address = printer.address,
            escPos = payload,
            escPosCopy = payloadCopy,
            thermalProtocol = printer.protocol
        )
    } else {
        SettingsDiagnostics.sendThermalEscPos(
            context = app,
            printerType = printer.type,
            address = printer.address,
            escPos = payload,
            thermalProtocol = printer.protocol
        )
    }
    // The cache kind is "protocol" when the flag is set or the protocol template was chosen,
    // "credit" when a copy was built, and "trade" otherwise, so a later reprint can read it back
    // at the cache check.
    if (sent == null) {
        val cacheKind = if (
            complaintProtocolOnly ||
            receiptTemplateType ==
            ReceiptTemplateType.COMPLAINT_PROTOCOL
        ) {
            "protocol"
        } else if (includeCopy) {
            "credit"
        } else {
            "trade"
        }
        OfflineTradeDocumentPrintCache.save(
            context = app,
            operationType = docType,
            documentNumber = documentNumber,
            escPos = payload,
            kind = cacheKind,
            escPosCopy = payloadCopy
        )
    }
    // Passes the send result on unchanged, so a null result reaches the caller the same way as on
    // the cached path.
    withContext(Dispatchers.Main) {
        onFinished(sent)
    }
}
