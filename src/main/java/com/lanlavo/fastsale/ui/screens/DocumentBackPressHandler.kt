/*
 * Wraps the document screen's back-press logic as a no-argument callback that a back handler can
 * call later. Each call passes every constructor value unchanged to handleDocumentBackPress. The
 * dialog, picker, search and lock states go as MutableState holders rather than as values, so the
 * called function can read and change them as they stand when back is pressed. The two Boolean
 * flags are fixed at construction, so a change in document kind needs a new instance.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

internal class DocumentBackPressHandler(
    private val hasLinkedReferenceDocs: Boolean,
    private val isRevisionDoc: Boolean,
    private val requestPaneVisible: MutableState<Boolean>,
    private val showItemPicker: MutableState<Boolean>,
    private val pickerInitialItemId: MutableState<Int?>,
    private val replaceRowIndexAfterPicker: MutableState<Int?>,
    private val showSelectedRowsSearch: MutableState<Boolean>,
    private val showPartnerDialog: MutableState<Boolean>,
    private val stornoFiscalQrCaptureActive: MutableState<Boolean>,
    private val stornoFiscalQrLoading: MutableState<Boolean>,
    private val partnerSearchQuery: MutableState<String>,
    private val showNoteDialog: MutableState<Boolean>,
    private val showRevisionExitConfirm: MutableState<Boolean>,
    private val navController: NavController,
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val documentBackLocked: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Has no logic of its own, so calling it twice runs the full back-press handling twice.
     */
    override fun invoke() {
        handleDocumentBackPress(
            hasLinkedReferenceDocs = hasLinkedReferenceDocs,
            isRevisionDoc = isRevisionDoc,
            requestPaneVisible = requestPaneVisible,
            showItemPicker = showItemPicker,
            pickerInitialItemId = pickerInitialItemId,
            replaceRowIndexAfterPicker = replaceRowIndexAfterPicker,
            showSelectedRowsSearch = showSelectedRowsSearch,
            showPartnerDialog = showPartnerDialog,
            stornoFiscalQrCaptureActive = stornoFiscalQrCaptureActive,
            stornoFiscalQrLoading = stornoFiscalQrLoading,
            partnerSearchQuery = partnerSearchQuery,
            showNoteDialog = showNoteDialog,
            showRevisionExitConfirm = showRevisionExitConfirm,
            navController = navController,
            viewModel = viewModel,
            context = context,
            documentBackLocked = documentBackLocked,
        )
    }
}
