/*
 * Pays a chosen set of open debt documents for one partner, printing fiscal receipts first when
 * the print choice or the payment rules call for it. The selected rows are turned into
 * per-document settle requests, any fiscal print runs through the orders view model, and its
 * transaction number goes into one settle request. That request either goes straight to
 * commitPendingSettlementAfterPrint or is parked, with receipt data, in the caller's Compose state
 * for the receipt channel dialog. Every failure path shows a snackbar and calls
 * releaseSettlementProcessingOnError with the same seven flags. The class keeps no state of its
 * own: all it changes is the MutableState it is given.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PaymentTypeDTO
import com.lanlavo.fastsale.data.model.SettleDocumentRequestDTO
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastsale.data.network.MicroinvestApiService
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.util.FiscalPrintPaymentRules
import com.lanlavo.fastsale.util.OrderReceiptFormatter
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * One payment attempt bound to the caller's screen state; invoking it reads and writes the shared
 * MutableState and MutableIntState holders in place, so their owner sees each change at once.
 */
internal class SettlementSubmitPaymentAction(
    private val selectedRows: List<OpenDebtDoc>,
    private val amountToSettle: Double,
    private val snackbarHostState: SnackbarHostState,
    private val ordersViewModel: OrdersViewModel,
    private val userId: Int,
    private val objectId: Int,
    private val partner: PartnerDTO,
    private val ctx: Context,
    private val selectedType: MutableState<PaymentTypeDTO>,
    private val lastSettlementPaymentTypeId: MutableIntState,
    private val pendingSettlementPrint: MutableState<SettlementPrintChoice?>,
    private val confirmedSalePrintChoice: MutableState<SettlementPrintChoice?>,
    private val openDocs: MutableState<List<OpenDebtDoc>>,
    private val paymentSessionLocked: MutableState<Boolean>,
    private val isSubmitting: MutableState<Boolean>,
    private val settlementProcessingActive: MutableState<Boolean>,
    private val settlementProcessingMessage: MutableState<String>,
    private val postSalePaymentFlow: MutableState<Boolean>,
    private val fromReportsSettlementFlow: MutableState<Boolean>,
    private val showPaymentDialog: MutableState<Boolean>,
    private val paymentOverlaySettled: MutableState<Double>,
    private val paymentOverlayDue: MutableState<Double>,
    private val activeHandoffOperationType: MutableIntState,
    private val pendingSettleAfterPrintContext: MutableState<PendingSettleAfterPrintContext?>,
    private val pendingSettlementReceiptPrintKey: MutableState<String?>,
    private val pendingSettlementReceiptDocs: MutableState<List<OrderReceiptFormatter.SettlementReceiptDocLine>?>,
    private val pendingSettlementReceiptPartnerName: MutableState<String?>,
    private val pendingSettlementReceiptPaymentName: MutableState<String?>,
    private val pendingSettlementReceiptPaymentMethod: MutableIntState,
    private val pendingSettlementReceiptPaymentTypeId: MutableIntState,
    private val pendingSettlementReceiptAmount: MutableState<Double>,
    private val pendingSettlementReceiptPartnerBalanceBefore: MutableState<Double?>,
    private val showSettlementReceiptChannelDialog: MutableState<Boolean>,
    private val invoicingAllowed: Boolean,
    private val api: MicroinvestApiService,
    private val explicitOffline: Boolean,
    private val activeHandoffDocNo: MutableIntState,
    private val navController: NavController,
    private val showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
    private val pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    private val pendingSettlementFinish: MutableState<PendingSettlementFinish?>,
    private val showPrintTypeDialog: MutableState<Boolean>,
    private val showUnpaidPrintChoiceDialog: MutableState<Boolean>,
    private val paymentDialogStep: MutableState<SettlementPaymentDialogStep>,
    private val showDeliveryInvoiceAfterPayment: MutableState<Boolean>,
    private val awaitingDeliveryInvoice: MutableState<Boolean>,
    private val pendingDeliveryInvoiceDocs: MutableState<List<InvoiceSaleRefDTO>>,
    private val selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    private val postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    private val hadPaymentDialogSession: MutableState<Boolean>,
    private val postSaleUnpaidPending: MutableState<Boolean>,
    private val postPaymentPrintPending: MutableState<Boolean>,
    private val postSaleSubmitPending: MutableState<Boolean>,
    private val recordedSettlementAmount: MutableState<Double>,
    private val appliedPostOpSessionKey: MutableState<String?>,
    private val selectedPartner: MutableState<PartnerDTO?>,
    private val pendingPrintChoiceRetryRecorded: MutableState<Double>,
    private val pendingPrintChoiceRetryUnpaid: MutableState<Boolean>,
    private val settlementBlockingErrorReturnToPrintChoice: MutableState<Boolean>,
    private val settlementBlockingError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val pendingPaymentRecorded: MutableState<Double>,
    private val deliveryInvoiceNumber: MutableState<String>,
    private val deliveryInvoiceDate: MutableState<TextFieldValue>,
    private val deliveryPaymentType: MutableState<PaymentTypeDTO?>,
    private val settlementBlockingErrorRequiresZ: MutableState<Boolean>,
    private val pendingStornoFiscalPrintRetry: MutableState<PendingStornoFiscalPrintRetry?>,
) {

    // Suspends while snackbars show, fiscal receipts print and the settlement commits, so it must
    // run in a coroutine; it reports errors through UI state and never throws them, except that it
    // returns quietly on cancellation.
    suspend operator fun invoke() {
        try {
            // Stored before any check, so a later failure still leaves this payment type recorded
            // as the last one used.
            lastSettlementPaymentTypeId.intValue = selectedType.value.id
            // A row whose payable amount is zero or negative sends no document; the payable amount
            // is computed again for the request, so the filter and the amount use the same value.
            val docsReq = selectedRows
                .filter { settlementPayableAmount(it.openAmount) > 0.0 }
                .map {
                    SettleDocumentRequestDTO(
                        operationType = it.operationType,
                        documentNumber = it.documentNumber,
                        amount = settlementPayableAmount(it.openAmount)
                    )
                }
            // An explicit pending print choice wins over the one confirmed for the sale; if both
            // are null, null flows into every print predicate below.
            val printChoice = pendingSettlementPrint.value
                ?: confirmedSalePrintChoice.value
            // Stays null unless a fiscal print succeeds; only then does the settle request carry a
            // transaction number.
            var transactionNumber: String? = null
            if (isFiscalPreSettlePrintChoice(printChoice)) {
                // Picks the sale documents to print receipts for, from the request lines, the
                // current open documents and the total to settle.
                val fiscalTargets = fiscalSettlementSaleTargets(docsReq, openDocs.value, amountToSettle)
                // Nothing has been printed or sent yet, so aborting here leaves no partial state
                // apart from the released flags.
                if (fiscalTargets.isEmpty()) {
                    snackbarHostState.showSnackbar("Няма документ за фискален бон.")
                    releaseSettlementProcessingOnError(
                        paymentSessionLocked,
                        isSubmitting,
                        settlementProcessingActive,
                        settlementProcessingMessage,
                        postSalePaymentFlow,
                        fromReportsSettlementFlow,
                        showPaymentDialog
                    )
                    return
                }
                // The same flag is passed for both trailing arguments of the print call, so a
                // detailed print and the combined mode always go together.
                val useCombinedPrintAndFiscal = includeDetailForFiscalPreSettle(printChoice)
                val shortReceipt = !useCombinedPrintAndFiscal
                settlementProcessingMessage.value =
                    if (useCombinedPrintAndFiscal) {
                        "Подготовка за фискален печат…"
                    } else {
                        "Съкратен фискален бон…"
                    }
                // The callback gets the receipt index, the receipt count and the document number,
                // and rewrites the processing message for each receipt, for example 2/3.
                val fiscalRes = ordersViewModel.printFiscalReceiptsBeforeSettlement(
                    fiscalTargets,
                    selectedType.value.paymentMethod,
                    selectedType.value.id,
                    selectedType.value.name,
                    userId,
                    objectId,
                    { i, n, doc ->
                        settlementProcessingMessage.value = if (shortReceipt) {
                            "Съкратен ФБ $i/$n (док. № $doc)…"
                        } else {
                            "Фискален бон $i/$n (док. № $doc)…"
                        }
                    },
                    useCombinedPrintAndFiscal,
                    useCombinedPrintAndFiscal
                )
                // Resetting both overlay amounts to zero before releasing means the payment
                // overlay shows no settled or due totals from this failed attempt; no settlement
                // was sent.
                if (fiscalRes.isFailure) {
                    paymentOverlaySettled.value = 0.0
                    paymentOverlayDue.value = 0.0
                    snackbarHostState.showSnackbar(
                        fiscalRes.exceptionOrNull()?.message ?: "Грешка при фискален бон.",
                        duration = SnackbarDuration.Long
                    )
                    releaseSettlementProcessingOnError(
                        paymentSessionLocked,
                        isSubmitting,
                        settlementProcessingActive,
                        settlementProcessingMessage,
                        postSalePaymentFlow,
                        fromReportsSettlementFlow,
                        showPaymentDialog
                    )
                    return
                }
                // The number depends only on the payment method and name, not on which documents
                // were printed.
                transactionNumber = FiscalPrintPaymentRules.paymentTransactionNumber(
                    selectedType.value.paymentMethod,
                    selectedType.value.name
                )
            }
            // This is built with the transaction number from the first print path only; any number
            // from the automatic path is applied by the copy below. paymentDate is today's device
            // date in ISO yyyy-MM-dd form.
            val preParams = SettlePaymentsRequestDTO(
                partnerId = partner.id,
                objectId = objectId,
                userId = userId,
                amount = amountToSettle,
                paymentType = selectedType.value.id,
                documents = docsReq,
                paymentDate = LocalDate.now().toString(),
                transactionNumber = transactionNumber
            )
            // The receipt lines drive the automatic fiscal check, the deferral checks and the
            // stored receipt data, so all of them see the same split of the amount.
            val lines = settlementReceiptLines(docsReq, openDocs, amountToSettle)
            // The key is resolved from the selected rows, the post-sale flag and the active
            // handoff operation type, and it is passed to every print rule below.
            val payKey = resolveSettlementReceiptPrintKey(
                selectedRows, postSalePaymentFlow, activeHandoffOperationType
            )
            // The automatic print runs only when neither the fiscal pre-settle choice nor
            // FISCAL_INVOICE applies, so one payment never goes through both fiscal print paths.
            if (!isFiscalPreSettlePrintChoice(printChoice) &&
                printChoice != SettlementPrintChoice.FISCAL_INVOICE &&
                shouldAutoFiscalPrintSaleBeforeSettle(
                    ctx, lines, payKey, selectedType.value.paymentMethod, selectedType.value.name
                )
            ) {
                // If no line is a sale, nothing prints and transactionNumber stays as set above,
                // which is null on this path.
                val saleLines = lines.filter { isSaleOperation(it.operationType) }
                if (saleLines.isNotEmpty()) {
                    // Targets come from the receipt lines, so each receipt uses the amount split
                    // to that sale, not its full open amount.
                    val fiscalTargets = fiscalSettlementSaleTargetsFromReceiptLines(
                        saleLines,
                        openDocs.value
                    )
                    settlementProcessingMessage.value = "Подготовка за фискален печат…"
                    // The two trailing mode flags of the first print path are left out here, and
                    // the call falls back to its defaults.
                    val fiscalRes = ordersViewModel.printFiscalReceiptsBeforeSettlement(
                        fiscalTargets,
                        selectedType.value.paymentMethod,
                        selectedType.value.id,
                        selectedType.value.name,
                        userId,
                        objectId,
                        { i, n, doc ->
                            settlementProcessingMessage.value = "Фискален бон $i/$n (док. № $doc)…"
                        }
                    )
                    if (fiscalRes.isFailure) {
                        paymentOverlaySettled.value = 0.0
                        paymentOverlayDue.value = 0.0
                        snackbarHostState.showSnackbar(
                            fiscalRes.exceptionOrNull()?.message ?: "Грешка при фискален бон.",
                            duration = SnackbarDuration.Long
                        )
                        releaseSettlementProcessingOnError(
                            paymentSessionLocked,
                            isSubmitting,
                            settlementProcessingActive,
                            settlementProcessingMessage,
                            postSalePaymentFlow,
                            fromReportsSettlementFlow,
                            showPaymentDialog
                        )
                        return
                    }
                    transactionNumber = FiscalPrintPaymentRules.paymentTransactionNumber(
                        selectedType.value.paymentMethod,
                        selectedType.value.name
                    )
                }
            }
            // The copy puts in the transaction number from whichever print path ran; preParams
            // itself is not changed.
            val pending = PendingSettleAfterPrintContext(
                settleRequest = preParams.copy(transactionNumber = transactionNumber),
                amountToSettle = amountToSettle,
                saleDocPrintChoice = printChoice,
                settlementDocs = docsReq,
                partner = partner,
                selectedType = selectedType.value
            )
            // Despite the name, when this is true the settlement is committed immediately below.
            // When it is false the context is stored for the receipt channel dialog, or for the
            // cash order on the printer alone.
            val needsConfirmFirst = isFiscalPreSettlePrintChoice(printChoice) ||
                printChoice == SettlementPrintChoice.FISCAL_INVOICE ||
                isThermalDocumentPrintChoice(printChoice) ||
                ordersViewModel.isDeferredComplaintProtocolPrint() ||
                !(shouldDeferSettlementForFiscalSalePrint(
                    ctx, lines, payKey, selectedType.value.paymentMethod, selectedType.value.name
                ) || shouldPrintSettlementOnThermalOnly(
                    ctx, lines, payKey, selectedType.value.paymentMethod, selectedType.value.name
                ))
            // Settlement is deferred until the user picks a receipt channel (or the printer alone
            // prints the cash order).
            if (!needsConfirmFirst) {
                // Everything the receipt channel dialog needs is stored before it opens, because
                // the dialog, not this method, later commits the settlement from this context.
                pendingSettleAfterPrintContext.value = pending
                pendingSettlementReceiptPrintKey.value = payKey
                pendingSettlementReceiptDocs.value = lines
                // A trimmed, non-blank company2 is preferred; if company2 is null or, say, "  ",
                // company is used.
                pendingSettlementReceiptPartnerName.value = partner.company2?.trim()
                    ?.takeIf { it.isNotEmpty() } ?: partner.company
                pendingSettlementReceiptPaymentName.value = selectedType.value.name
                pendingSettlementReceiptPaymentMethod.intValue = selectedType.value.paymentMethod
                pendingSettlementReceiptPaymentTypeId.intValue = selectedType.value.id
                pendingSettlementReceiptAmount.value = amountToSettle
                // The balance before is the sum over all open documents, not just the selected
                // ones; open amounts of 300 and 120 give 420 even if only the first is paid.
                pendingSettlementReceiptPartnerBalanceBefore.value =
                    openDocs.value.sumOf { it.openAmount }
                // Only the spinner and submitting flags are cleared; paymentSessionLocked and the
                // payment dialog stay as they are while the channel dialog is open.
                settlementProcessingActive.value = false
                isSubmitting.value = false
                showSettlementReceiptChannelDialog.value = true
                return
            }
            // Commits at once using the shared state and this context; the two trailing positional
            // arguments are the pending context and true.
            commitPendingSettlementAfterPrint(
                ordersViewModel = ordersViewModel,
                ctx = ctx,
                invoicingAllowed = invoicingAllowed,
                snackbarHostState = snackbarHostState,
                objectId = objectId,
                userId = userId,
                api = api,
                selectedRows = selectedRows,
                postSalePaymentFlow = postSalePaymentFlow,
                openDocs = openDocs,
                activeHandoffOperationType = activeHandoffOperationType,
                pendingSettlementReceiptPrintKey = pendingSettlementReceiptPrintKey,
                confirmedSalePrintChoice = confirmedSalePrintChoice,
                pendingSettlementReceiptDocs = pendingSettlementReceiptDocs,
                pendingSettlementReceiptPartnerName = pendingSettlementReceiptPartnerName,
                pendingSettlementReceiptPaymentName = pendingSettlementReceiptPaymentName,
                pendingSettlementReceiptPaymentMethod = pendingSettlementReceiptPaymentMethod,
                pendingSettlementReceiptPaymentTypeId = pendingSettlementReceiptPaymentTypeId,
                pendingSettlementReceiptAmount = pendingSettlementReceiptAmount,
                pendingSettlementReceiptPartnerBalanceBefore = pendingSettlementReceiptPartnerBalanceBefore,
                isSubmitting = isSubmitting,
                showSettlementReceiptChannelDialog = showSettlementReceiptChannelDialog,
                explicitOffline = explicitOffline,
                activeHandoffDocNo = activeHandoffDocNo,
                pendingSettlementPrint = pendingSettlementPrint,
                navController = navController,
                showStornoPostSettlementChoiceDialog = showStornoPostSettlementChoiceDialog,
                pendingStornoCreditSettlement = pendingStornoCreditSettlement,
                pendingSettlementFinish = pendingSettlementFinish,
                settlementProcessingActive = settlementProcessingActive,
                settlementProcessingMessage = settlementProcessingMessage,
                showPaymentDialog = showPaymentDialog,
                paymentSessionLocked = paymentSessionLocked,
                showPrintTypeDialog = showPrintTypeDialog,
                showUnpaidPrintChoiceDialog = showUnpaidPrintChoiceDialog,
                paymentDialogStep = paymentDialogStep,
                showDeliveryInvoiceAfterPayment = showDeliveryInvoiceAfterPayment,
                awaitingDeliveryInvoice = awaitingDeliveryInvoice,
                pendingDeliveryInvoiceDocs = pendingDeliveryInvoiceDocs,
                paymentOverlaySettled = paymentOverlaySettled,
                paymentOverlayDue = paymentOverlayDue,
                selectedDocs = selectedDocs,
                fromReportsSettlementFlow = fromReportsSettlementFlow,
                postSaleHideListUntilPaymentDialog = postSaleHideListUntilPaymentDialog,
                hadPaymentDialogSession = hadPaymentDialogSession,
                postSaleUnpaidPending = postSaleUnpaidPending,
                postPaymentPrintPending = postPaymentPrintPending,
                postSaleSubmitPending = postSaleSubmitPending,
                recordedSettlementAmount = recordedSettlementAmount,
                appliedPostOpSessionKey = appliedPostOpSessionKey,
                selectedPartner = selectedPartner,
                pendingPrintChoiceRetryRecorded = pendingPrintChoiceRetryRecorded,
                pendingPrintChoiceRetryUnpaid = pendingPrintChoiceRetryUnpaid,
                settlementBlockingErrorReturnToPrintChoice = settlementBlockingErrorReturnToPrintChoice,
                settlementBlockingError = settlementBlockingError,
                scope = scope,
                pendingPaymentRecorded = pendingPaymentRecorded,
                deliveryInvoiceNumber = deliveryInvoiceNumber,
                deliveryInvoiceDate = deliveryInvoiceDate,
                deliveryPaymentType = deliveryPaymentType,
                settlementBlockingErrorRequiresZ = settlementBlockingErrorRequiresZ,
                pendingStornoFiscalPrintRetry = pendingStornoFiscalPrintRetry,
                pending,
                true
            )
        } catch (e: Exception) {
            // This is java.util.concurrent.CancellationException, which on the JVM is also the
            // coroutines cancellation type; a cancelled run shows no snackbar and leaves the
            // processing flags as they were.
            if (e is CancellationException) return
            // Any other exception, whether from the API, printing or commit, shows its message or
            // a general payment error, and then the session flags are released.
            snackbarHostState.showSnackbar(e.message ?: "Грешка при разплащане.")
            releaseSettlementProcessingOnError(
                paymentSessionLocked,
                isSubmitting,
                settlementProcessingActive,
                settlementProcessingMessage,
                postSalePaymentFlow,
                fromReportsSettlementFlow,
                showPaymentDialog
            )
        }
    }

    // Spreads the settled amount over the documents in order, one receipt line per paid document.
    private fun settlementReceiptLines(
        docs: List<SettleDocumentRequestDTO>,
        openDocs: MutableState<List<OpenDebtDoc>>,
        amountToSettle: Double
    ): List<OrderReceiptFormatter.SettlementReceiptDocLine> {
        // Worked example: with 150 to settle and document amounts 100 and 80, the lines get 100
        // and 50; a third document would get none.
        val lines = ArrayList<OrderReceiptFormatter.SettlementReceiptDocLine>()
        var remaining = amountToSettle
        for (doc in docs) {
            // The 0.0001 tolerance stops rounding leftovers such as 1e-12 from making an extra
            // line.
            if (remaining <= 0.0001) break
            // A null document amount counts as 0, so that document is skipped and takes nothing
            // from the remaining amount.
            val applied = minOf(doc.amount ?: 0.0, remaining)
            if (applied <= 0.0001) continue
            remaining -= applied
            // Matched on operation type and document number; if no open document matches, a null
            // date goes to the date formatter.
            val openDoc = openDocs.value.firstOrNull {
                it.operationType == doc.operationType && it.documentNumber == doc.documentNumber
            }
            lines.add(
                OrderReceiptFormatter.SettlementReceiptDocLine(
                    opLabel(doc.operationType),
                    doc.operationType,
                    doc.documentNumber,
                    settlementReceiptDateText(openDoc?.date),
                    applied,
                    settlementDocIsIncome(doc.operationType),
                    settlementOpenDebtBefore(openDocs.value, doc.operationType, doc.documentNumber)
                )
            )
        }
        // Empty when the amount is at or below the tolerance or when every document amount is zero
        // or null.
        return lines
    }
}
