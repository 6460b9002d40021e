/*
 * Issues a credit note after a storno has been settled, then prints it in the form chosen by the
 * caller. The order rows come from the deferred snapshot when it has rows, and are reloaded
 * otherwise. Once the credit note is issued, the saved prefs and the snapshot are cleared. An
 * optional fiscal storno bon follows, and then the printout for the chosen option. Each exit hands
 * onError or onSuccess to a helper run on the main dispatcher. Snapshot values win over the plain
 * parameters, with fixed defaults when there is no snapshot.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.util.Log
import com.lanlavo.fastsale.util.FiscalPrintPaymentRules
import com.lanlavo.fastsale.util.OrderReceiptFormatter
import com.lanlavo.fastsale.util.StornoSettlementPrintChoice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Издаване на кредитно известие след сторно + плащане, последвано от печат според [printChoice].
 */
suspend fun OrdersViewModel.finalizeCreditNoteAfterSettlement(
    snap: OrdersViewModel.DeferredSettlementReceiptPrint?,
    partnerId: Int,
    objectId: Int,
    creditNoteDocumentNumber: Int,
    userId: Int,
    paymentTypeId: Int,
    relatedInv: String,
    sourceSaleDoc: Int,
    printChoice: StornoSettlementPrintChoice?,
    paymentMethod: Int,
    paymentTypeName: String,
    partnerTaxNo: String,
    partnerMol: String,
    onError: (String) -> Unit,
    onSuccess: () -> Unit
) {
    try {
        // A snapshot with an empty row list counts as no snapshot, so the rows are then reloaded
        // by partner, object and credit note number.
        val rows = when {
            snap != null && snap.rows.isNotEmpty() -> snap.rows
            else -> loadOrderRowsForCreditNotePrint(partnerId, objectId, creditNoteDocumentNumber)
        }
        // A null result means the credit note was not issued. Otherwise the result supplies cnNo
        // and the related invoice number and date that every print path below uses.
        val submitResult = performCreditNoteInvoiceIssue(
            partnerId, objectId, userId, creditNoteDocumentNumber, paymentTypeId,
            relatedInv, sourceSaleDoc
        )
        // Returning here, before the clearing steps, leaves the pending credit note prefs and the
        // snapshot in place.
        if (submitResult == null) {
            withContext(Dispatchers.Main) { reportMissingCreditNoteResult(onError) }
            return
        }
        // Everything after this point works from the local snap and rows, so clearing the stored
        // state does not affect the printing below.
        clearPendingCreditNotePrefs()
        clearIssuedCreditNoteInvoicePrefs()
        // След успешно издаване — изчистваме отложения снимък за печат.
        clearDeferredSettlementReceiptInternal("creditNoteIssued")

        // A null choice means the credit note is issued with no printing at all.
        if (printChoice == null) {
            withContext(Dispatchers.Main) { completeWithoutPrint(onSuccess) }
            return
        }

        // When the payment rules block the bon, the fiscal storno is skipped, but the flow still
        // goes on to the printout for the chosen option.
        val fiscalPrint = printChoice.printsFiscalStorno() &&
            !FiscalPrintPaymentRules.blocksFiscalBonPrint(paymentMethod, paymentTypeName)
        // Read once here and reused both for the wait before the bon and for the fiscal device
        // branch further down.
        val useBridge = isBridgeFiscalConfigured()

        // With no snapshot these default to no document discount, prices including VAT and a 100
        // percent discount cap.
        val global = snap?.documentDiscountPercent ?: 0.0
        val vatIncl = snap?.vatIncluded ?: true
        val maxDisc = snap?.maxDiscountPercent ?: 100.0

        if (fiscalPrint) {
            // The session is warmed whether or not a bridge is set up, but the one second wait
            // only happens with a bridge.
            warmBridgeFiscalSessionIfConfigured()
            if (useBridge) {
                delay(1000L)
            }

            // Without a snapshot the sale operation type defaults to 2. For the document number,
            // sourceSaleDoc 0 with a snapshot number of 57 gives 57, and both missing gives 0.
            val sourceSale = snap?.sourceSaleOperationType ?: 2
            // Номерът на изходния документ има предимство пред този от снимката.
            val sourceDoc = sourceSaleDoc.takeIf { it > 0 } ?: snap?.sourceSaleDocumentNumber ?: 0
            val opName = snap?.partnerName
            // Without a snapshot the bon form comes from the pending value held for the
            // settlement.
            val stornoForm = snap?.stornoFiscalBonForm ?: pendingStornoFiscalBonFormForSettlement

            // The bon is tied to the newly issued cnNo and runs as a first print, not a reprint.
            performFiscalStornoPrint(
                rows = rows,
                documentDiscountPercent = global,
                vatIncluded = vatIncl,
                maxDiscountPercent = maxDisc,
                paymentMethodType = paymentMethod,
                paymentTypeId = paymentTypeId,
                sourceSaleOperationType = sourceSale,
                sourceSaleDocumentNumber = sourceDoc,
                partnerName = opName,
                stornoFiscalBonForm = stornoForm,
                reprint = false,
                cnNo = submitResult.cnNo,
                skipPreparedDelay = true,
                clearIssuedInvoiceAfterFiscal = true
            ).onFailure { error ->
                withContext(Dispatchers.Main) { reportFiscalStornoFailure(onError, error) }
                // onFailure is inline, so this return leaves finalizeCreditNoteAfterSettlement
                // itself. A failed bon therefore skips the per-option printout and the success
                // callback.
                return
            }
        }

        when (printChoice) {
            // The credit note goes to the fiscal device only when no bridge is set up. With a
            // bridge, this option prints nothing beyond the storno bon.
            StornoSettlementPrintChoice.FISCAL_STORNO_AND_CREDIT_NOTE_FU -> {
                if (!useBridge) {
                    // The partner tax number and MOL come from the snapshot first, then from the
                    // parameters. A print failure returns early, the same way as a failed bon.
                    printCreditNoteOnFiscalDevice(
                        orderRows = rows,
                        snap = snap,
                        cnNo = submitResult.cnNo,
                        relatedForPrint = submitResult.relatedForPrint,
                        relatedDateForPrint = submitResult.relatedDateForPrint,
                        paymentMethodName = paymentTypeName,
                        partnerTaxNo = snap?.partnerTaxNo ?: partnerTaxNo,
                        partnerMol = snap?.partnerMol ?: partnerMol
                    ).onFailure { error ->
                        withContext(Dispatchers.Main) { reportPrintFailure(onError, error) }
                        return
                    }
                }
            }
            // Prints a thermal credit note with no order document number. Tax-specific partner
            // name, city, address and MOL are preferred over the general ones.
            StornoSettlementPrintChoice.FISCAL_STORNO_FU_THERMAL_CREDIT_NOTE -> {
                queueOrderThermalPrint(
                    orderRows = rows,
                    global = global,
                    vatIncl = vatIncl,
                    note = snap?.note ?: "",
                    documentNumber = null,
                    partnerName = snap?.partnerNameTax ?: snap?.partnerName,
                    partnerBulstat = snap?.partnerBulstat,
                    partnerCity = snap?.partnerCityTax ?: snap?.partnerCity,
                    partnerAddress = snap?.partnerAddressTax ?: snap?.partnerAddress,
                    maxDiscountPercent = maxDisc,
                    operatorPrintName = snap?.operatorPrintName,
                    objectPrintName = snap?.objectPrintName,
                    submitPrintMode = OrdersViewModel.SubmitPrintMode.CREDIT_NOTE,
                    pricesAlreadyDiscounted = snap?.pricesAlreadyDiscounted ?: true,
                    sourceCreditNoteDocumentNumber = submitResult.cnNo,
                    paymentMethodName = paymentTypeName,
                    partnerTaxNo = snap?.partnerTaxNo ?: partnerTaxNo,
                    partnerMol = snap?.partnerMolTax ?: snap?.partnerMol ?: partnerMol,
                    receiptTemplateType = OrderReceiptFormatter.ReceiptTemplateType.CREDIT_NOTE,
                    relatedInvoiceDocumentForPrint = submitResult.relatedForPrint,
                    relatedInvoiceDateForPrint = submitResult.relatedDateForPrint,
                    storageSourceForLog = "print_on_save_storno_credit",
                    triggerPrintNow = true
                )
            }
            // Unlike the credit note paths, this one keeps the order document number and the
            // general partner fields. It uses the default print mode from settings and also passes
            // the snapshot operation type.
            StornoSettlementPrintChoice.COMPLAINT_PROTOCOL_THERMAL -> {
                // Протокол върху хартия.
                queueOrderThermalPrint(
                    orderRows = rows,
                    global = global,
                    vatIncl = vatIncl,
                    note = snap?.note ?: "",
                    documentNumber = snap?.documentNumber,
                    partnerName = snap?.partnerName,
                    partnerBulstat = snap?.partnerBulstat,
                    partnerCity = snap?.partnerCity,
                    partnerAddress = snap?.partnerAddress,
                    maxDiscountPercent = maxDisc,
                    operatorPrintName = snap?.operatorPrintName,
                    objectPrintName = snap?.objectPrintName,
                    submitPrintMode = OrdersViewModel.SubmitPrintMode.DEFAULT_FROM_SETTINGS,
                    pricesAlreadyDiscounted = snap?.pricesAlreadyDiscounted ?: true,
                    partnerTaxNo = snap?.partnerTaxNo ?: partnerTaxNo,
                    partnerMol = snap?.partnerMol ?: partnerMol,
                    receiptTemplateType = OrderReceiptFormatter.ReceiptTemplateType.COMPLAINT_PROTOCOL,
                    storageSourceForLog = "print_on_save_storno_credit",
                    triggerPrintNow = true,
                    bridgeFiscalOperationType = snap?.operationType
                )
            }
            // Same thermal credit note as the fiscal storno option above, but here no bon has been
            // printed before it.
            StornoSettlementPrintChoice.THERMAL_CREDIT_NOTE_ONLY -> {
                queueOrderThermalPrint(
                    orderRows = rows,
                    global = global,
                    vatIncl = vatIncl,
                    note = snap?.note ?: "",
                    documentNumber = null,
                    partnerName = snap?.partnerNameTax ?: snap?.partnerName,
                    partnerBulstat = snap?.partnerBulstat,
                    partnerCity = snap?.partnerCityTax ?: snap?.partnerCity,
                    partnerAddress = snap?.partnerAddressTax ?: snap?.partnerAddress,
                    maxDiscountPercent = maxDisc,
                    operatorPrintName = snap?.operatorPrintName,
                    objectPrintName = snap?.objectPrintName,
                    submitPrintMode = OrdersViewModel.SubmitPrintMode.CREDIT_NOTE,
                    pricesAlreadyDiscounted = snap?.pricesAlreadyDiscounted ?: true,
                    sourceCreditNoteDocumentNumber = submitResult.cnNo,
                    paymentMethodName = paymentTypeName,
                    partnerTaxNo = snap?.partnerTaxNo ?: partnerTaxNo,
                    partnerMol = snap?.partnerMolTax ?: snap?.partnerMol ?: partnerMol,
                    receiptTemplateType = OrderReceiptFormatter.ReceiptTemplateType.CREDIT_NOTE,
                    relatedInvoiceDocumentForPrint = submitResult.relatedForPrint,
                    relatedInvoiceDateForPrint = submitResult.relatedDateForPrint,
                    storageSourceForLog = "print_on_save_storno_credit",
                    triggerPrintNow = true
                )
            }
            // These two options print nothing further here. For fiscal storno only, the bon above
            // is the whole printout.
            StornoSettlementPrintChoice.FISCAL_STORNO_ONLY -> Unit
            StornoSettlementPrintChoice.EXPENSE_CASH_ORDER_THERMAL -> Unit
        }
        // Reached after the per-option step for every non-null choice, including those that print
        // nothing here.
        withContext(Dispatchers.Main) { completeAfterPrint(onSuccess) }
    } catch (e: Exception) {
        // Any exception from the load, issue or print steps ends up here. Only its message is
        // logged before the error is reported.
        Log.w("FastGett", "finalizeCreditNoteAfterSettlement: ${e.message}")
        withContext(Dispatchers.Main) {
            reportFinalizeFailure(onError, e)
        }
    }
}
