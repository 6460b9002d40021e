package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/**
 * Показывает сообщение, затем либо завершает без оплаты через [onFinishWithoutPayment],
 * либо завершает расчёт как успешную оплату.
 */
suspend fun issueInvoiceAndTradeAfterSaleChoice(
    snackbarHostState: SnackbarHostState,
    msg: String,
    onFinishWithoutPayment: (() -> Unit)?,
    recorded: Double,
    openNewSale: Boolean,
    ordersViewModel: OrdersViewModel,
    ctx: Context,
    navController: NavController,
    showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
    showSettlementReceiptChannelDialog: MutableState<Boolean>,
    pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    pendingSettlementFinish: MutableState<PendingSettlementFinish?>,
    isSubmitting: MutableState<Boolean>,
    settlementProcessingActive: MutableState<Boolean>,
    settlementProcessingMessage: MutableState<String?>,
    showPaymentDialog: MutableState<Boolean>,
    paymentSessionLocked: MutableState<Boolean>,
    showPrintTypeDialog: MutableState<Boolean>,
    showUnpaidPrintChoiceDialog: MutableState<Boolean>,
    paymentDialogStep: MutableState<SettlementPaymentDialogStep>,
    showDeliveryInvoiceAfterPayment: MutableState<Boolean>,
    awaitingDeliveryInvoice: MutableState<Boolean>,
    pendingDeliveryInvoiceDocs: MutableState<List<InvoiceSaleRefDTO>>,
    paymentOverlaySettled: MutableState<Double?>,
    paymentOverlayDue: MutableState<Double?>,
    selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    fromReportsSettlementFlow: MutableState<Boolean>,
    postSalePaymentFlow: MutableState<Boolean>,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    postSaleUnpaidPending: MutableState<Boolean>,
    postPaymentPrintPending: MutableState<Boolean>,
    postSaleSubmitPending: MutableState<Boolean>,
    confirmedSalePrintChoice: MutableState<SettlementPrintChoice?>,
    recordedSettlementAmount: MutableState<Double?>,
    appliedPostOpSessionKey: MutableState<String?>,
    activeHandoffOperationType: MutableIntState,
    selectedPartner: MutableState<PartnerDTO?>,
) {
    // showSnackbar suspends until the message is dismissed or times out, so neither finishing
    // branch runs until the message goes away. If the coroutine is cancelled while waiting,
    // neither branch runs.
    snackbarHostState.showSnackbar(msg)
    // A non-null callback takes precedence, and nothing else is done here: recorded, openNewSale
    // and all the state holders are left untouched on this path.
    if (onFinishWithoutPayment != null) {
        onFinishWithoutPayment()
    } else {
        // Arguments are passed by position, and many neighbouring ones share the type
        // MutableState<Boolean>. If two of them are swapped, the code still compiles but sets the
        // wrong dialog or flag. recorded and openNewSale go last here, unlike in this function's
        // own parameter list.
        finishPaymentSuccess(
            ordersViewModel,
            snackbarHostState,
            ctx,
            navController,
            showStornoPostSettlementChoiceDialog,
            showSettlementReceiptChannelDialog,
            pendingStornoCreditSettlement,
            pendingSettlementFinish,
            isSubmitting,
            settlementProcessingActive,
            settlementProcessingMessage,
            showPaymentDialog,
            paymentSessionLocked,
            showPrintTypeDialog,
            showUnpaidPrintChoiceDialog,
            paymentDialogStep,
            showDeliveryInvoiceAfterPayment,
            awaitingDeliveryInvoice,
            pendingDeliveryInvoiceDocs,
            paymentOverlaySettled,
            paymentOverlayDue,
            selectedDocs,
            fromReportsSettlementFlow,
            postSalePaymentFlow,
            postSaleHideListUntilPaymentDialog,
            hadPaymentDialogSession,
            postSaleUnpaidPending,
            postPaymentPrintPending,
            postSaleSubmitPending,
            confirmedSalePrintChoice,
            recordedSettlementAmount,
            appliedPostOpSessionKey,
            activeHandoffOperationType,
            selectedPartner,
            recorded,
            openNewSale,
        )
    }
}
