package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import kotlin.Pair

/** Mesajı snackbar-da göstərir, sonra ödənişin uğurla bitməsini tamamlayır (SnackBar + state). */
private suspend fun commitPendingSettlementAfterPrint(
    snackbarHostState: SnackbarHostState,
    msg: String, recorded: Double,
    ordersViewModel: OrdersViewModel, ctx: Context, navController: NavController,
    showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
    showSettlementReceiptChannelDialog: MutableState<Boolean>,
    pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    pendingSettlementFinish: MutableState<PendingSettlementFinish?>,
    isSubmitting: MutableState<Boolean>, settlementProcessingActive: MutableState<Boolean>,
    settlementProcessingMessage: MutableState<String?>, showPaymentDialog: MutableState<Boolean>,
    paymentSessionLocked: MutableState<Boolean>, showPrintTypeDialog: MutableState<Boolean>,
    showUnpaidPrintChoiceDialog: MutableState<Boolean>,
    paymentDialogStep: MutableState<SettlementPaymentDialogStep>,
    showDeliveryInvoiceAfterPayment: MutableState<Boolean>,
    awaitingDeliveryInvoice: MutableState<Boolean>,
    pendingDeliveryInvoiceDocs: MutableState<List<InvoiceSaleRefDTO>>,
    paymentOverlaySettled: MutableState<Double?>, paymentOverlayDue: MutableState<Double?>,
    selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    fromReportsSettlementFlow: MutableState<Boolean>, postSalePaymentFlow: MutableState<Boolean>,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>, hadPaymentDialogSession: MutableState<Boolean>,
    postSaleUnpaidPending: MutableState<Boolean>, postPaymentPrintPending: MutableState<Boolean>,
    postSaleSubmitPending: MutableState<Boolean>,
    confirmedSalePrintChoice: MutableState<SettlementPrintChoice>,
    recordedSettlementAmount: MutableState<Double>,
    appliedPostOpSessionKey: MutableState<String?>,
    activeHandoffOperationType: MutableIntState,
    selectedPartner: MutableState<PartnerDTO?>
) {
    // showSnackbar suspends until the message is dismissed or times out, so the finishing step
    // waits for it. If the calling coroutine is cancelled while the message is showing,
    // finishPaymentSuccess never runs and none of the state below is touched.
    snackbarHostState.showSnackbar(msg)
    // Arguments are positional and many share the type MutableState<Boolean>, so swapping two of
    // them still compiles but corrupts the dialog state. Keep this order in step with
    // finishPaymentSuccess. Here snackbarHostState goes second and recorded goes last, unlike in
    // this function's own parameter list.
    finishPaymentSuccess(
        ordersViewModel, snackbarHostState, ctx, navController,
        showStornoPostSettlementChoiceDialog, showSettlementReceiptChannelDialog,
        pendingStornoCreditSettlement, pendingSettlementFinish, isSubmitting,
        settlementProcessingActive, settlementProcessingMessage, showPaymentDialog,
        paymentSessionLocked, showPrintTypeDialog, showUnpaidPrintChoiceDialog,
        paymentDialogStep, showDeliveryInvoiceAfterPayment, awaitingDeliveryInvoice,
        pendingDeliveryInvoiceDocs, paymentOverlaySettled, paymentOverlayDue,
        selectedDocs, fromReportsSettlementFlow, postSalePaymentFlow,
        postSaleHideListUntilPaymentDialog, hadPaymentDialogSession, postSaleUnpaidPending,
        postPaymentPrintPending, postSaleSubmitPending, confirmedSalePrintChoice,
        recordedSettlementAmount, appliedPostOpSessionKey, activeHandoffOperationType,
        selectedPartner, recorded
    )
}
