/*
 * Hands the whole "finish without payment" step to finishOperationWithoutPayment, passing every
 * argument through unchanged and adding no logic of its own. Each dialog flag, pending marker,
 * handoff number and processing message is a Compose state holder. The caller and the callee
 * therefore share the same holder objects. Any value the callee writes shows up directly in the
 * caller's screen state, with no result to copy back. The function is suspend because it waits for
 * the callee, so it must run from a coroutine, such as one launched from the screen's scope.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/** Приключва операцията без плащане. */
internal suspend fun finishOperationWithoutPaymentFlow(
    ordersViewModel: OrdersViewModel,
    objectId: Int,
    userId: Int,
    context: Context,
    navController: NavController,
    snackbarHostState: SnackbarHostState,
    activeHandoffOperationType: MutableIntState,
    fromReportsSettlementFlow: MutableState<Boolean>,
    activeHandoffDocNo: MutableIntState,
    selectedPartner: MutableState<PartnerDTO?>,
    activeHandoffPartnerId: MutableIntState,
    showPaymentDialog: MutableState<Boolean>,
    showPrintTypeDialog: MutableState<Boolean>,
    showUnpaidPrintChoiceDialog: MutableState<Boolean>,
    paymentDialogStep: MutableState<SettlementPaymentDialogStep>,
    postSalePaymentFlow: MutableState<Boolean>,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    postSaleUnpaidPending: MutableState<Boolean>,
    postPaymentPrintPending: MutableState<Boolean>,
    postSaleSubmitPending: MutableState<Boolean>,
    recordedSettlementAmount: MutableState<Double>,
    paymentSessionLocked: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    settlementProcessingActive: MutableState<Boolean>,
    settlementProcessingMessage: MutableState<String>,
    appliedPostOpSessionKey: MutableState<String?>
) {
    // Arguments are passed by position. Many neighbouring parameters share a type, such as the
    // MutableState<Boolean> flags and the MutableIntState handoff values. Swapping two of them
    // would still compile but would tie the wrong flag to the wrong dialog. When the callee's
    // signature changes, the order here has to be changed to match.
    finishOperationWithoutPayment(
        ordersViewModel,
        objectId,
        userId,
        context,
        navController,
        snackbarHostState,
        activeHandoffOperationType,
        fromReportsSettlementFlow,
        activeHandoffDocNo,
        selectedPartner,
        activeHandoffPartnerId,
        showPaymentDialog,
        showPrintTypeDialog,
        showUnpaidPrintChoiceDialog,
        paymentDialogStep,
        postSalePaymentFlow,
        postSaleHideListUntilPaymentDialog,
        hadPaymentDialogSession,
        postSaleUnpaidPending,
        postPaymentPrintPending,
        postSaleSubmitPending,
        recordedSettlementAmount,
        paymentSessionLocked,
        isSubmitting,
        settlementProcessingActive,
        settlementProcessingMessage,
        appliedPostOpSessionKey
    )
}
