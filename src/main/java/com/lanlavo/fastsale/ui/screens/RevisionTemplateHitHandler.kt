/*
 * Acts on the template matches found for one scan, each a TemplateHit carrying the item, template
 * and parsed barcode. With exactly one hit, revision documents go through
 * applyRevisionTemplateHit. Other documents try the view model's tryAutoAddRowFromTemplateScan
 * with the parsed quantity, lot and expiry. A true result in either case is followed by
 * scheduleRevisionScanRefocus, and a failed automatic add on a non-revision document opens the
 * item picker for the hit's item. Any other hit count shows the same toast as a multi-item barcode
 * scan and reschedules refocus.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import android.widget.EditText
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

import com.lanlavo.fastsale.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Most parameters are forwarded state holders from the screen; newOrderUiState is used only on the
 * revision path, and the quantity-one flags are used on both single-hit paths.
 */
internal class RevisionTemplateHitHandler(
    private val templateHits: List<TemplateHit>,
    private val isRevisionDoc: Boolean,
    private val viewModel: OrdersViewModel,
    private val autoQtyOneEnabled: Boolean,
    private val autoQtyOneSettingOn: Boolean,
    private val isPurchaseDoc: Boolean,
    private val context: Context,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val revisionScanInputState: MutableState<TextFieldValue>,
    private val pickerInitialItemIdState: MutableState<Int?>,
    private val replaceRowIndexAfterPickerState: MutableState<Int?>,
    private val showItemPickerState: MutableState<Boolean>,
    private val newOrderUiState: State<NewOrderUiState>,
    private val quickScanEnabledState: State<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val quickScanRefocusJobState: MutableState<Job?>,
    private val quickScanHardwareEditTextState: State<EditText?>,
    private val revisionScanFocusRequester: FocusRequester,
    private val useHardwareQuickScanInputState: State<Boolean>,
) {
    fun handle() {
        // Only a single hit is acted on; every other count falls to the toast branch at the end.
        if (templateHits.size == 1) {
            val hit = templateHits.first()
            val model = viewModel
            if (isRevisionDoc) {
                // applyRevisionTemplateHit receives the picker state holders itself, so when it
                // returns false this handler does nothing further: no refocus and no picker call.
                if (applyRevisionTemplateHit(
                        model,
                        autoQtyOneEnabled,
                        autoQtyOneSettingOn,
                        isPurchaseDoc,
                        keyboardController,
                        focusManager,
                        revisionScanInputState,
                        pickerInitialItemIdState,
                        replaceRowIndexAfterPickerState,
                        showItemPickerState,
                        newOrderUiState,
                        hit,
                    )
                ) {
                    scheduleRevisionScanRefocus(
                        quickScanEnabledState,
                        coroutineScope,
                        quickScanRefocusJobState,
                        context,
                        keyboardController,
                        focusManager,
                        quickScanHardwareEditTextState,
                        revisionScanFocusRequester,
                        useHardwareQuickScanInputState,
                        revisionScanInputState,
                    )
                }
            } else if (model.tryAutoAddRowFromTemplateScan(
                    hit.item,
                    hit.template,
                    hit.parsed.quantity,
                    hit.parsed.lot,
                    hit.parsed.expiryIso,
                    effectiveAutoQtyOneForTemplateScan(
                        hit.template,
                        hit.parsed,
                        autoQtyOneEnabled,
                        autoQtyOneSettingOn,
                        isPurchaseDoc,
                    ),
                )
            ) {
                // Reached when tryAutoAddRowFromTemplateScan returns true for the hit's item,
                // template, parsed quantity, lot and expiry, with the quantity-one flag from
                // effectiveAutoQtyOneForTemplateScan, which also looks at the template and parsed
                // data.
                scheduleRevisionScanRefocus(
                    quickScanEnabledState,
                    coroutineScope,
                    quickScanRefocusJobState,
                    context,
                    keyboardController,
                    focusManager,
                    quickScanHardwareEditTextState,
                    revisionScanFocusRequester,
                    useHardwareQuickScanInputState,
                    revisionScanInputState,
                )
            } else {
                // Non-revision fallback when the automatic add returns false: the picker is opened
                // with the hit's item id, and no refocus is scheduled.
                openRevisionItemPicker(
                    keyboardController,
                    focusManager,
                    revisionScanInputState,
                    pickerInitialItemIdState,
                    replaceRowIndexAfterPickerState,
                    showItemPickerState,
                    hit.item.id,
                )
            }
        } else {
            // Same message as the multi-match barcode case; no row is added.
            Toast.makeText(
                context,
                "Няколко стоки — отвори „Добави стока“.",
                Toast.LENGTH_SHORT,
            ).show()
            // Refocus still runs here even though nothing was added.
            scheduleRevisionScanRefocus(
                quickScanEnabledState,
                coroutineScope,
                quickScanRefocusJobState,
                context,
                keyboardController,
                focusManager,
                quickScanHardwareEditTextState,
                revisionScanFocusRequester,
                useHardwareQuickScanInputState,
                revisionScanInputState,
            )
        }
    }
}
