/*
 * Shows a message in the snackbar and then ends the operation through
 * finishOperationWithoutPayment, passing the same inputs that the unpaid-choice helper forwards.
 * Only msg is used here. Every other parameter is passed on untouched: the state holders go by
 * reference, under the callee's names without the Delegate suffix. The two steps run strictly in
 * order inside one coroutine. Nothing here changes any holder while the message is visible, and
 * the finishing logic sees the state only after the snackbar is gone. Callers must launch this
 * from a coroutine scope, and the launch stays suspended for the whole time the message is on
 * screen.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/** Snackbar mesajını göster, ardından [finishOperationWithoutPayment] çağır. */
internal suspend fun showMessageThenFinishWithoutPayment(
    snackbarHostState: SnackbarHostState,
    msg: String,
    ordersViewModel: OrdersViewModel,
    objectId: Int,
    userId: Int,
    ctx: Context,
    navController: NavController,
    activeHandoffOperationTypeDelegate: MutableIntState,
    fromReportsSettlementFlowDelegate: MutableState<Boolean>,
    activeHandoffDocNoDelegate: MutableIntState,
    selectedPartnerDelegate: MutableState<PartnerDTO?>,
    activeHandoffPartnerIdDelegate: MutableIntState,
    showPaymentDialogDelegate: MutableState<Boolean>,
    showPrintTypeDialogDelegate: MutableState<Boolean>,
    showUnpaidPrintChoiceDialogDelegate: MutableState<Boolean>,
    paymentDialogStepDelegate: MutableState<SettlementPaymentDialogStep>,
    postSalePaymentFlowDelegate: MutableState<Boolean>,
    postSaleHideListUntilPaymentDialogDelegate: MutableState<Boolean>,
    hadPaymentDialogSessionDelegate: MutableState<Boolean>,
    postSaleUnpaidPendingDelegate: MutableState<Boolean>,
    postPaymentPrintPendingDelegate: MutableState<Boolean>,
    postSaleSubmitPendingDelegate: MutableState<Boolean>,
    recordedSettlementAmountDelegate: MutableState<Double>,
    paymentSessionLockedDelegate: MutableState<Boolean>,
    isSubmittingDelegate: MutableState<Boolean>,
    settlementProcessingActiveDelegate: MutableState<Boolean>,
    settlementProcessingMessageDelegate: MutableState<String>,
    appliedPostOpSessionKeyDelegate: MutableState<String?>
) {
    // showSnackbar suspends until the snackbar is dismissed or its Long duration runs out. If
    // another snackbar already holds this host, it first waits for that one to finish. The
    // returned result is ignored, so a dismissal and a timeout lead to the same finish. If the
    // coroutine is cancelled during the wait, the cancellation exception propagates and the finish
    // below never runs.
    snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Long)
    // The same snackbarHostState is handed on, so any message the callee posts appears on this
    // host after the one above has left. The holders go as objects, so the callee's writes reach
    // the caller's composition.
    finishOperationWithoutPayment(
        ordersViewModel = ordersViewModel,
        objectId = objectId,
        userId = userId,
        ctx = ctx,
        navController = navController,
        snackbarHostState = snackbarHostState,
        activeHandoffOperationType = activeHandoffOperationTypeDelegate,
        fromReportsSettlementFlow = fromReportsSettlementFlowDelegate,
        activeHandoffDocNo = activeHandoffDocNoDelegate,
        selectedPartner = selectedPartnerDelegate,
        activeHandoffPartnerId = activeHandoffPartnerIdDelegate,
        showPaymentDialog = showPaymentDialogDelegate,
        showPrintTypeDialog = showPrintTypeDialogDelegate,
        showUnpaidPrintChoiceDialog = showUnpaidPrintChoiceDialogDelegate,
        paymentDialogStep = paymentDialogStepDelegate,
        postSalePaymentFlow = postSalePaymentFlowDelegate,
        postSaleHideListUntilPaymentDialog = postSaleHideListUntilPaymentDialogDelegate,
        hadPaymentDialogSession = hadPaymentDialogSessionDelegate,
        postSaleUnpaidPending = postSaleUnpaidPendingDelegate,
        postPaymentPrintPending = postPaymentPrintPendingDelegate,
        postSaleSubmitPending = postSaleSubmitPendingDelegate,
        recordedSettlementAmount = recordedSettlementAmountDelegate,
        paymentSessionLocked = paymentSessionLockedDelegate,
        isSubmitting = isSubmittingDelegate,
        settlementProcessingActive = settlementProcessingActiveDelegate,
        settlementProcessingMessage = settlementProcessingMessageDelegate,
        appliedPostOpSessionKey = appliedPostOpSessionKeyDelegate
    )
}
