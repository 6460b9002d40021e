/*
 * Reprints a sale invoice as an OrdersViewModel extension that runs in a coroutine. It picks a
 * print channel, gathers invoice lines and partner and payment details, then prints an original
 * and a copy on a thermal printer or prints invoice copies through the fiscal device. Lines come
 * from operations found by invoice number, with the caller's rows and then a second load as
 * fallbacks. Each partner field is taken from the operation first, then from the resolved partner
 * record. Every exit switches to Dispatchers.Main before calling a notify helper with onFinished.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.OrderReceiptFormatter
import com.lanlavo.fastsale.util.PrintChannel
import com.lanlavo.fastsale.util.PrintChannelResolver
import com.lanlavo.fastsale.util.SettingsDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Повторен печат на фактура по продажба през избрания (или автоматично определен) канал;
 * резултатът (грешка или null) се подава към onFinished.
 */
internal suspend fun OrdersViewModel.runReprintSaleInvoice(
    app: Context,
    printChannel: PrintChannel?,
    operationRows: List<OperationDTO>,
    saleMeta: SaleDocumentMetaDTO?,
    invoiceNumber: String,
    documentNumber: Int,
    onFinished: (String?) -> Unit,
) {
    // The raw "app_settings" store supplies the object id, the user name, the VAT flag and the
    // discount cap. resolvedPrefs is used only to find the thermal printer.
    val p = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    val resolvedPrefs = AppUserPreferences.prefs(app)
    // A channel passed in by the caller wins. Otherwise it is auto-resolved for the
    // "print_on_save_invoicing" setting, and a null result stops the reprint.
    val channel = printChannel
        ?: PrintChannelResolver.resolveAuto(app, "print_on_save_invoicing")
    if (channel == null) {
        withContext(Dispatchers.Main) {
            notifyNoChannel(onFinished)
        }
        return
    }
    // The operation type comes from the first passed row, then from the sale metadata, and
    // defaults to 2 when neither has one.
    val saleOpType = operationRows.firstOrNull()?.operationType ?: saleMeta?.operationType ?: 2
    // A missing id reads as -1 and a zero id also fails the check, so both become null.
    val objFb = p.getInt("object_id", -1).takeIf { it > 0 }
    val settleIds = resolveSalesRefsForInvoiceNumber(invoiceNumber, objFb, saleOpType, documentNumber)
    val operationRowsFetched = fetchOperationRowsForInvoiceSales(settleIds)
    // Freshly fetched operations take precedence over the caller's rows. The list is empty only
    // when both sources are empty.
    val lineOpsRaw = when {
        operationRowsFetched.isNotEmpty() -> operationRowsFetched
        operationRows.isNotEmpty() -> operationRows
        else -> emptyList()
    }
    // Rows with zero or negative quantity are dropped. For example, quantities 2, 0 and -1 leave
    // one row.
    var refRows = lineOpsRaw.map { operationDtoToOrderRow(it) }.filter { it.quantity > 0 }
    // If nothing printable is left, the rows are reloaded from the settlement ids and filtered the
    // same way.
    if (refRows.isEmpty()) {
        val (fromRx, _) = loadOrderRowsAndFirstOperationForSales(settleIds)
        refRows = fromRx.filter { it.quantity > 0 }
    }
    // With still no rows, the caller is told there are no sales and nothing is printed.
    if (refRows.isEmpty()) {
        withContext(Dispatchers.Main) {
            notifyNoSales(onFinished)
        }
        return
    }
    val opForPartner = lineOpsRaw.firstOrNull() ?: operationRows.firstOrNull()
    // A non-positive id from the operation falls back to the metadata. A result of 0 skips the
    // partner lookup, so invPartnerDto stays null.
    val invReprintPartnerId = opForPartner?.partnerId?.takeIf { it > 0 }
        ?: saleMeta?.partnerId?.takeIf { it > 0 }
        ?: 0
    val invPartnerDto = if (invReprintPartnerId > 0) resolvePartnerForSettlement(app, invReprintPartnerId) else null
    // Blank strings become null, so an empty operation field falls through to the partner record.
    // The company name can also fall back to the metadata partner name.
    val partnerComp = partnerCompanyForTaxDocumentFromOperation(opForPartner)
        ?: invPartnerDto?.let { partnerCompanyForTaxDocument(it) } ?: saleMeta?.partnerName?.trim()?.takeIf { it.isNotEmpty() }
    val partnerBs = opForPartner?.partnerBulstat?.trim()?.takeIf { it.isNotEmpty() }
        ?: invPartnerDto?.bulstat?.trim()?.takeIf { it.isNotEmpty() }
    val partnerCity = partnerCityForTaxDocumentFromOperation(opForPartner)
        ?: invPartnerDto?.let { partnerCityForTaxDocument(it) }
    val partnerAddr = partnerAddressForTaxDocumentFromOperation(opForPartner) ?: invPartnerDto?.let { partnerAddressForTaxDocument(it) }
    val partnerTaxNum = partnerTaxNoForReceiptFromOperation(opForPartner) ?: invPartnerDto?.let { partnerTaxNoForReceipt(it) }
    val partnerMolStr = partnerMolForTaxDocumentFromOperation(opForPartner)
        ?: invPartnerDto?.let { partnerMolForTaxDocument(it) }
    // This timestamp is passed into the payment resolution below.
    val opUserRealTime = opForPartner?.userRealTime?.trim()?.takeIf { it.isNotEmpty() }
        ?: saleMeta?.userRealTime?.trim()?.takeIf { it.isNotEmpty() }
    val (paymentInfo, paymentValue) = resolveInvoicePaymentForReprint(
        app = app,
        operationType = saleOpType,
        documentNumber = documentNumber,
        reprintPartnerId = invReprintPartnerId,
        objectIdFallback = objFb,
        userRealTime = opUserRealTime,
    )
    // The operator name tries userName2, then userName, then the stored "user_name", and ends as
    // an empty string if none is set.
    val userNameForReceipt = opForPartner?.userName2?.trim()?.takeIf { it.isNotEmpty() }
        ?: opForPartner?.userName?.trim()?.takeIf { it.isNotEmpty() }
        ?: p.getString("user_name", "").orEmpty()
    val vatInc = p.getBoolean("vat_included", true)
    // A stored 150 becomes 100, and -5 becomes 0.
    val maxDiscPct = p.getFloat("max_discount_percent", 100f).toDouble().coerceIn(0.0, 100.0)
    val objName = opForPartner?.objectName2?.trim()?.takeIf { it.isNotEmpty() }
        ?: opForPartner?.objectName?.trim()?.takeIf { it.isNotEmpty() }
    // The when covers both channels. Each branch yields the value that is reported through
    // notifyResult.
    val error = when (channel) {
        PrintChannel.THERMAL -> {
            val printer = OrdersViewModel.resolveThermalPrinter(resolvedPrefs)
            // A missing printer reports its own notice and returns early, skipping notifyResult.
            if (printer == null) {
                withContext(Dispatchers.Main) { notifyPrinterMissing(onFinished) }
                return
            } else {
                val reg = OrdersViewModel.loadRegistrationDto(app)
                // Both copies share every field except copyLabel. The document discount is fixed
                // at 0.0.
                fun payload(copyLabel: String): ByteArray {
                    return OrderReceiptFormatter.withEscPosSettings(printer.protocol, printer.codePage) {
                        OrderReceiptFormatter.buildEscPos(
                            dto = reg,
                            rows = refRows,
                            documentDiscountPercent = 0.0,
                            maxDiscountPercent = maxDiscPct,
                            userName = userNameForReceipt,
                            partnerName = partnerComp,
                            partnerBulstat = partnerBs,
                            partnerCity = partnerCity,
                            partnerAddress = partnerAddr,
                            paperMm = printer.paperMm,
                            documentVatEnabled = vatInc,
                            templateType = OrderReceiptFormatter.ReceiptTemplateType.INVOICE,
                            objectDisplayName = objName,
                            orderNumberText = invoiceNumber,
                            settlementOffsetAmount = paymentValue,
                            paymentTypeName = paymentInfo,
                            partnerTaxNo = partnerTaxNum,
                            partnerMol = partnerMolStr,
                            copyLabel = copyLabel,
                        )
                    }
                }
                // Both payloads are built before sending, then passed together in one dual send.
                val orig = payload("Оригинал")
                val copy = payload("Копие")
                SettingsDiagnostics.sendThermalEscPosDual(
                    app,
                    printer.type,
                    printer.address,
                    orig,
                    copy,
                    thermalProtocol = printer.protocol,
                )
            }
        }
        PrintChannel.FISCAL -> {
            // A failed Result yields its message, or a fixed text when the message is null. A
            // success yields null.
            printInvoicingNonFiscalInvoiceCopies(
                documentNumber = invoiceNumber,
                rows = refRows,
                partnerName = partnerComp,
                partnerBulstat = partnerBs,
                partnerCity = partnerCity,
                partnerAddress = partnerAddr,
                partnerTaxNumber = partnerTaxNum,
                partnerMol = partnerMolStr,
                paymentInfo = paymentInfo,
                objectName = objName,
                vatIncluded = vatInc,
                maxDiscountPercent = maxDiscPct,
                operatorDisplayName = userNameForReceipt,
                paymentValue = paymentValue,
            ).exceptionOrNull()?.let { it.message ?: "Грешка при печат на ФУ." }
        }
    }
    // Only the paths that reach a print attempt get here.
    withContext(Dispatchers.Main) {
        notifyResult(onFinished, error)
    }
}
