/*
 * Decides what one cleaned barcode scan does once it has been looked up into a list of matching
 * items. An empty list is reported through reportRevisionBarcodeNoMatch with the cleaned text, and
 * more than one match shows a short toast. A single match either adds a row at once or opens the
 * item picker for that item. handle reads and changes the screen's shared state holders only by
 * passing them to these helpers. Because list and cleaned are fixed at construction, an instance
 * covers one scan result.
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

import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Most parameters are state holders or focus objects owned by the screen and are only forwarded;
 * autoQtyOneEnabled, autoQtyOneSettingOn and isPurchaseDoc together choose between adding a row
 * and opening the picker.
 */
internal class RevisionScanBarcodeHandler(
    private val list: List<ItemDTO>,
    private val cleaned: String,
    private val context: Context,
    private val isRevisionDoc: Boolean,
    private val viewModel: OrdersViewModel,
    private val barcodeNoMatchMessageState: MutableState<String?>,
    private val revisionLastNoMatchBarcodeState: MutableState<String?>,
    private val revisionLastNoMatchAtState: MutableState<Long>,
    private val quickScanEnabledState: State<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val quickScanRefocusJobState: MutableState<Job?>,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val quickScanHardwareEditTextState: State<EditText?>,
    private val revisionScanFocusRequester: FocusRequester,
    private val useHardwareQuickScanInputState: State<Boolean>,
    private val revisionScanInputState: MutableState<TextFieldValue>,
    private val autoQtyOneEnabled: Boolean,
    private val autoQtyOneSettingOn: Boolean,
    private val isPurchaseDoc: Boolean,
    private val pickerInitialItemIdState: MutableState<Int?>,
    private val replaceRowIndexAfterPickerState: MutableState<Int?>,
    private val showItemPickerState: MutableState<Boolean>,
) {
    /**
     * Branches on list size alone: zero, more than one, or exactly one.
     */
    fun handle() {
        if (list.isEmpty()) {
            reportRevisionBarcodeNoMatch(
                context,
                barcodeNoMatchMessageState,
                revisionLastNoMatchBarcodeState,
                revisionLastNoMatchAtState,
                quickScanEnabledState,
                coroutineScope,
                quickScanRefocusJobState,
                keyboardController,
                focusManager,
                quickScanHardwareEditTextState,
                revisionScanFocusRequester,
                useHardwareQuickScanInputState,
                revisionScanInputState,
                cleaned,
            )
        } else if (list.size > 1) {
            // With several matches no row is added; only this toast and the refocus call below
            // run.
            Toast.makeText(
                context,
                "Няколко стоки — отвори „Добави стока“.",
                Toast.LENGTH_SHORT,
            ).show()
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
            val dto = list.first()
            // autoQtyOneEnabledForItem decides by item id whether this scan may add a row
            // directly; when it returns false the user chooses in the picker instead.
            if (autoQtyOneEnabledForItem(
                    autoQtyOneEnabled,
                    autoQtyOneSettingOn,
                    isPurchaseDoc,
                    viewModel,
                    dto.id,
                )
            ) {
                // isRevisionDoc is tested first, so a document flagged as both revision and
                // purchase takes the revision path.
                if (isRevisionDoc) {
                    viewModel.addRevisionRowFromItem(dto)
                } else if (isPurchaseDoc) {
                    // A purchase row starts from the purchase price, as the picker's does.
                    viewModel.addRow(dto, 1.0, unitPriceOverride = unitPriceForDocument(true, 0, emptyMap(), dto))
                } else {
                    // Any other document uses the view model's quantity-one add.
                    viewModel.addRowAutoQtyOne(dto)
                }
                // Refocus is scheduled only after a row was added here; the picker branch below
                // does not schedule it.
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
                // The single match's id is handed to openRevisionItemPicker along with the picker
                // state holders.
                openRevisionItemPicker(
                    keyboardController,
                    focusManager,
                    revisionScanInputState,
                    pickerInitialItemIdState,
                    replaceRowIndexAfterPickerState,
                    showItemPickerState,
                    dto.id,
                )
            }
        }
    }
}
