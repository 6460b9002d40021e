/*
 * Carries out a chosen print action for a storno document after settlement, using the view model's
 * deferred settlement receipt when one matches the storno. The deferred data, an explicit partner
 * and object, and loaded operations together supply the partner, object, rows and template type. A
 * null choice clears the pending storno state and prints nothing. The thermal protocol choice
 * queues a thermal print, and the three fiscal choices find the source sale and run a fiscal
 * storno print. The deferred receipt, the pending fiscal bon form and the new-order state are all
 * shared with OrdersViewModel, and each path that clears them does so through the model.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context

import com.lanlavo.fastsale.util.OrderReceiptFormatter
import com.lanlavo.fastsale.util.StornoPostSettlementPrint
import com.lanlavo.fastsale.util.StornoPostSettlementScenario
import com.lanlavo.fastsale.util.StornoSettlementPrintChoice

import kotlin.collections.emptyList

/**
 * Изпълнение на избор за сторно след плащане / за вече платен сторно документ.
 */
internal class FinalizeStornoAfterSettlement(
    private val model: OrdersViewModel,
    private val stornoDocumentNumber: Int,
    private val objectId: Int?,
    private val partnerId: Int,
    private val printChoice: StornoSettlementPrintChoice?,
    private val paymentTypeName: String?,
    private val settlementPaidAmount: Double?
) {
    /**
     * Suspends while loading operations, resolving the source sale, waiting for the bridge and
     * printing. It throws if validation, the row check or the fiscal print fails.
     */
    suspend fun execute() {
        // Rejects zero or negative numbers with IllegalArgumentException before any model state is
        // read.
        require(stornoDocumentNumber > 0) { "Невалиден номер на сторно." }

        // The deferred receipt counts only if its document number equals this storno's and its
        // operation type is 34 or 27. Otherwise it is null, and every later value falls back to
        // the constructor arguments or to loaded data.
        val deferred = model.deferredSettlementReceiptPrint
            ?.takeIf {
                it.documentNumber == stornoDocumentNumber &&
                    (it.operationType == 34 || it.operationType == 27)
            }

        // An explicit positive partnerId wins, then a positive partner id from the deferred
        // receipt, else 0. For example, partnerId 0 with a deferred partnerId of 15 gives 15.
        val partnerCtx = when {
            partnerId > 0 -> partnerId
            else -> deferred?.partnerId?.takeIf { it > 0 } ?: 0
        }
        // Only the explicit objectId is filtered for being positive. The deferred objectId is
        // passed through as it is, and it may be null.
        val objectCtx = objectId?.takeIf { it > 0 } ?: deferred?.objectId

        // When the deferred receipt already carries rows, nothing is loaded. Operations then stays
        // empty, so the header below is null and the srcDocId test for the protocol link is false.
        val operations = if (deferred != null && deferred.rows.isNotEmpty()) {
            emptyList()
        } else {
            model.loadStornoOperationsForPrint(
                documentNumber = stornoDocumentNumber,
                objectId = objectCtx,
                operationType = deferred?.operationType
            )
        }

        val rows = if (deferred != null && deferred.rows.isNotEmpty()) {
            deferred.rows
        } else {
            model.stornoOrderRowsFromOperations(operations)
        }
        // Throws IllegalStateException. It runs before printChoice is examined, so even a null
        // choice fails here when no rows are found.
        check(rows.isNotEmpty()) { "Няма редове за печат на сторно." }

        val header = operations.firstOrNull()
        val partner = model.resolveReceiptPartnerForPrint(deferred, header, partnerCtx)
        // Is true only when an app context exists and the stored flag is true. A missing context
        // yields false through the == true comparison.
        val complaintBySettings = model.appContext
            ?.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            ?.getBoolean("pending_complaint_protocol", false) == true
        val rawScenario = deferred?.stornoPostSettlementScenario
        // Null when the deferred receipt has no scenario. A missing paid amount is passed as 0.0.
        val scenario = rawScenario?.let {
            StornoPostSettlementPrint.effectiveScenario(it, settlementPaidAmount ?: 0.0)
        }
        // An explicit thermal protocol choice forces true, and any other non-null choice forces
        // false. A null choice derives it from the scenario. For example, with a null scenario, a
        // deferred receipt that is not a complaint protocol and the settings flag set, the result
        // is true.
        val complaintOnly = when (printChoice) {
            StornoSettlementPrintChoice.COMPLAINT_PROTOCOL_THERMAL -> true
            null -> {
                scenario == StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY ||
                    (scenario != StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT &&
                        (deferred?.isComplaintProtocol == true ||
                            (complaintBySettings &&
                                scenario != StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT &&
                                scenario != StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE)))
            }
            else -> false
        }
        // The deferred receipt's own template wins. Otherwise the raw scenario is used, not the
        // effective one: a complaint case gives a complaint protocol, operation type 27 or a
        // credit-note scenario gives a credit note, and anything else falls back to a complaint
        // protocol.
        val stornoDocumentType = deferred?.receiptTemplateType
            ?: if (complaintOnly || rawScenario == StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY) {
                OrderReceiptFormatter.ReceiptTemplateType.COMPLAINT_PROTOCOL
            } else if (deferred?.operationType == 27 ||
                rawScenario == StornoPostSettlementScenario.CREDIT_NOTE_THERMAL ||
                rawScenario == StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE
            ) {
                OrderReceiptFormatter.ReceiptTemplateType.CREDIT_NOTE
            } else {
                OrderReceiptFormatter.ReceiptTemplateType.COMPLAINT_PROTOCOL
            }

        when (printChoice) {
            // A null choice is handled as a cancellation. The pending state is cleared under the
            // reason "stornoPrintCancelled", and the method returns without printing.
            null -> {
                model.clearPendingStornoPrefs()
                model.clearDeferredSettlementReceiptInternal("stornoPrintCancelled")
                model.pendingStornoFiscalBonFormForSettlement = null
                return
            }
            StornoSettlementPrintChoice.COMPLAINT_PROTOCOL_THERMAL -> {
                // The state is cleared before the print is queued. The local deferred reference
                // captured earlier still supplies every value below.
                clearStornoSettlementPrintState()
                val doc = deferred?.documentDiscountPercent ?: 0.0
                // Is false only when the deferred receipt explicitly says false. A missing
                // deferred receipt counts as VAT included.
                val vat = deferred?.vatIncluded != false
                val note = deferred?.note.orEmpty()
                // Only for a credit note do the deferred receipt's tax-specific partner fields
                // override the resolved partner. Bulstat and tax number always come from the
                // resolved partner.
                val taxName = if (stornoDocumentType == OrderReceiptFormatter.ReceiptTemplateType.CREDIT_NOTE) {
                    deferred?.partnerNameTax ?: partner.name
                } else {
                    partner.name
                }
                val taxBulstat = partner.bulstat
                val taxCity = if (stornoDocumentType == OrderReceiptFormatter.ReceiptTemplateType.CREDIT_NOTE) {
                    deferred?.partnerCityTax ?: partner.city
                } else {
                    partner.city
                }
                val taxAddress = if (stornoDocumentType == OrderReceiptFormatter.ReceiptTemplateType.CREDIT_NOTE) {
                    deferred?.partnerAddressTax ?: partner.address
                } else {
                    partner.address
                }
                val maxDiscount = deferred?.maxDiscountPercent ?: 100.0
                // Falls back through the deferred name, then the trimmed non-blank userName2, then
                // userName, and may end up null.
                val operatorPrint = deferred?.operatorPrintName
                    ?: header?.userName2?.trim()?.takeIf { it.isNotEmpty() }
                    ?: header?.userName?.trim()?.takeIf { it.isNotEmpty() }
                // Tries the deferred object name, then the display name of the header's object
                // looked up in the new-order locations, then the trimmed header names.
                val objectPrint = deferred?.objectPrintName
                    ?: model.locationDisplayForReceipt(
                        header?.objectId?.let { id ->
                            model._newOrderState.value.locations.firstOrNull { it.id == id }
                        }
                    )
                    ?: header?.objectName2?.trim()?.takeIf { it.isNotEmpty() }
                    ?: header?.objectName?.trim()?.takeIf { it.isNotEmpty() }
                val afterSaveReason = "print_on_save_storno_credit"
                // For a complaint-only print, the partner and object used for balance are dropped
                // and the settlement paid amount is passed. For other prints the reverse applies.
                model.queueOrderThermalPrint(
                    orderRows = rows,
                    global = doc,
                    vatIncl = vat,
                    note = note,
                    documentNumber = stornoDocumentNumber,
                    partnerName = taxName,
                    partnerBulstat = taxBulstat,
                    partnerCity = taxCity,
                    partnerAddress = taxAddress,
                    maxDiscountPercent = maxDiscount,
                    operatorPrintName = operatorPrint,
                    objectPrintName = objectPrint,
                    submitPrintMode = OrdersViewModel.SubmitPrintMode.TRADE_DOCUMENT,
                    pricesAlreadyDiscounted = deferred?.pricesAlreadyDiscounted ?: true,
                    paymentMethodName = paymentTypeName,
                    partnerTaxNo = partner.taxNo,
                    partnerMol = if (stornoDocumentType == OrderReceiptFormatter.ReceiptTemplateType.CREDIT_NOTE) {
                        deferred?.partnerMolTax ?: partner.mol
                    } else {
                        partner.mol
                    },
                    partnerId = if (complaintOnly) null else partnerCtx.takeIf { it > 0 },
                    objectIdForBalance = if (complaintOnly) null else objectCtx,
                    settlementPaidAmount = if (complaintOnly) settlementPaidAmount else null,
                    receiptTemplateType = stornoDocumentType,
                    storageSourceForLog = afterSaveReason,
                    triggerPrintNow = true,
                    bridgeFiscalOperationType = deferred?.operationType,
                    protocolFromStornoNumber = if (stornoDocumentType ==
                        OrderReceiptFormatter.ReceiptTemplateType.COMPLAINT_PROTOCOL &&
                        deferred?.operationType != 27
                    ) {
                        // The storno number is linked as the protocol source only when some source
                        // sale is known. That is a positive deferred source number, an operation
                        // with a positive srcDocId, or linked numbers in the order state.
                        // Otherwise null is passed.
                        stornoDocumentNumber.takeIf {
                            (deferred?.sourceSaleDocumentNumber ?: 0) > 0 ||
                                operations.any { row -> (row.srcDocId ?: 0) > 0 } ||
                                model._newOrderState.value.linkedStornoSourceDocumentNumbers.isNotEmpty()
                        }
                    } else {
                        null
                    }
                )
            }
            StornoSettlementPrintChoice.FISCAL_STORNO_ONLY,
            StornoSettlementPrintChoice.FISCAL_STORNO_AND_CREDIT_NOTE_FU,
            StornoSettlementPrintChoice.FISCAL_STORNO_FU_THERMAL_CREDIT_NOTE -> {
                val orderState = model._newOrderState.value
                // Takes a positive value from the deferred receipt, then a positive value from the
                // order state, and otherwise defaults to 2.
                val sourceOpType = deferred?.sourceSaleOperationType?.takeIf { it > 0 }
                    ?: orderState.stornoSourceSaleOperationType?.takeIf { it > 0 }
                    ?: 2
                var sourceDocNum = deferred?.sourceSaleDocumentNumber?.takeIf { it > 0 }
                    ?: orderState.linkedStornoSourceDocumentNumbers.firstOrNull()
                    ?: 0
                // The model is asked to resolve a source sale only when no positive source number
                // was found. A null object context is sent as 0.
                val resolved = if (sourceDocNum <= 0) {
                    model.resolveStornoSourceSalePickForDocument(
                        stornoDocumentNumber = stornoDocumentNumber,
                        objectId = objectCtx ?: 0,
                        partnerId = partnerCtx
                    )
                } else {
                    null
                }
                // A resolved pick overrides both the source document number and the operation
                // type.
                val effectiveSrcDoc = resolved?.documentNumber ?: sourceDocNum
                val effectiveSrcOp = resolved?.operationType ?: sourceOpType
                // After warming, the code waits one second, but only when the bridge is
                // configured.
                model.warmBridgeFiscalSessionIfConfigured()
                if (model.isBridgeFiscalConfigured()) {
                    kotlinx.coroutines.delay(1_000L)
                }
                // The bon form comes from the deferred receipt, then the pending settlement value,
                // then the order state. getOrThrow rethrows a failed result, so the clearing step
                // after it is skipped and the pending state stays in place. Every fiscal choice
                // except FISCAL_STORNO_ONLY also asks for a thermal credit note.
                model.performFiscalStornoPrint(
                    rows = rows,
                    documentDiscountPercent = deferred?.documentDiscountPercent ?: 0.0,
                    vatIncluded = deferred?.vatIncluded != false,
                    maxDiscountPercent = deferred?.maxDiscountPercent ?: 100.0,
                    actionType = 1,
                    formType = 1,
                    sourceSaleOperationType = effectiveSrcOp,
                    sourceSaleDocumentNumber = effectiveSrcDoc,
                    partnerName = partner.name,
                    stornoFiscalBonForm = deferred?.stornoFiscalBonForm
                        ?: model.pendingStornoFiscalBonFormForSettlement
                        ?: orderState.stornoFiscalBonForm,
                    finalizeStornoAfterPrint = true,
                    stornoReceiptDocumentNumber = stornoDocumentNumber,
                    stornoReceiptDocumentDate = deferred?.documentDate,
                    printCreditNoteThermalAfterFiscal = printChoice != StornoSettlementPrintChoice.FISCAL_STORNO_ONLY
                ).getOrThrow()
                clearStornoSettlementPrintState()
            }
            // Neither this branch nor the expense branch clears the deferred or pending storno
            // state.
            StornoSettlementPrintChoice.THERMAL_CREDIT_NOTE_ONLY -> {
                // Nothing further to print for this choice.
            }
            StornoSettlementPrintChoice.EXPENSE_CASH_ORDER_THERMAL -> {
                // Nothing further to print for this choice.
                return
            }
        }
    }

    /**
     * Performs the same three clearing steps as the null-choice branch, but under the reason
     * "stornoPrintDone".
     */
    private fun clearStornoSettlementPrintState() {
        model.clearPendingStornoPrefs()
        model.clearDeferredSettlementReceiptInternal("stornoPrintDone")
        model.pendingStornoFiscalBonFormForSettlement = null
    }
}
