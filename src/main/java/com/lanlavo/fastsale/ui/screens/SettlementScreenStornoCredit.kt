package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the given pending storno credit settlement with the screen's state holders.
 */
internal suspend fun runStornoCreditSettlement(
    settlement: PendingStornoCreditSettlement,
    model: OrdersViewModel,
    objectId: Int,
    userId: Int,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    context: Context,
    controller: NavController,
    showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
    showSettlementReceiptChannelDialog: MutableState<Boolean>,
    pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    pendingSettlementFinish: MutableState<PendingSettlementFinish?>,
    isSubmitting: MutableState<Boolean>,
    settlementProcessingActive: MutableState<Boolean>,
    settlementProcessingMessage: MutableState<String>,
    showPaymentDialog: MutableState<Boolean>,
    paymentSessionLocked: MutableState<Boolean>,
    showPrintTypeDialog: MutableState<Boolean>,
    showUnpaidPrintChoiceDialog: MutableState<Boolean>,
    paymentDialogStep: MutableState<SettlementPaymentDialogStep>,
    showDeliveryInvoiceAfterPayment: MutableState<Boolean>,
    awaitingDeliveryInvoice: MutableState<Boolean>,
    pendingDeliveryInvoiceDocs: MutableState<List<InvoiceSaleRefDTO>>,
    paymentOverlaySettled: MutableState<Double>,
    paymentOverlayDue: MutableState<Double>,
    selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    fromReportsSettlementFlow: MutableState<Boolean>,
    postSalePaymentFlow: MutableState<Boolean>,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    postSaleUnpaidPending: MutableState<Boolean>,
    postPaymentPrintPending: MutableState<Boolean>,
    postSaleSubmitPending: MutableState<Boolean>,
    confirmedSalePrintChoice: MutableState<SettlementPrintChoice?>,
    recordedSettlementAmount: MutableState<Double>,
    appliedPostOpSessionKey: MutableState<String?>,
    activeHandoffOperationType: MutableIntState,
    selectedPartner: MutableState<PartnerDTO?>,
    openDocs: MutableState<List<OpenDebtDoc>>,
    settlementBlockingErrorRequiresZ: MutableState<Boolean>,
    pendingStornoFiscalPrintRetry: MutableState<PendingStornoFiscalPrintRetry?>,
    settlementBlockingError: MutableState<String?>
) = executeStornoCreditSettlement(
    model = model,
    objectId = objectId,
    userId = userId,
    snackbarHostState = snackbarHostState,
    scope = scope,
    context = context,
    controller = controller,
    showStornoPostSettlementChoiceDialog = showStornoPostSettlementChoiceDialog,
    showSettlementReceiptChannelDialog = showSettlementReceiptChannelDialog,
    pendingStornoCreditSettlement = pendingStornoCreditSettlement,
    pendingSettlementFinish = pendingSettlementFinish,
    isSubmitting = isSubmitting,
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
    postSalePaymentFlow = postSalePaymentFlow,
    postSaleHideListUntilPaymentDialog = postSaleHideListUntilPaymentDialog,
    hadPaymentDialogSession = hadPaymentDialogSession,
    postSaleUnpaidPending = postSaleUnpaidPending,
    postPaymentPrintPending = postPaymentPrintPending,
    postSaleSubmitPending = postSaleSubmitPending,
    confirmedSalePrintChoice = confirmedSalePrintChoice,
    recordedSettlementAmount = recordedSettlementAmount,
    appliedPostOpSessionKey = appliedPostOpSessionKey,
    activeHandoffOperationType = activeHandoffOperationType,
    selectedPartner = selectedPartner,
    openDocs = openDocs,
    settlementBlockingErrorRequiresZ = settlementBlockingErrorRequiresZ,
    pendingStornoFiscalPrintRetry = pendingStornoFiscalPrintRetry,
    settlementBlockingError = settlementBlockingError,
    settlementToRun = settlement,
    fiscalFlowCancelledByOperator = null
)
