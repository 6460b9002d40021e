/*
 * Builds a no-argument callback that forwards its captured scope, scanner mode, keyboard
 * controller, focus requester, context and state holders to scheduleSearchFieldRefocus on every
 * invocation. The holders are the live MutableState objects, while scannerMode and
 * keyboardController stay as given when the callback was built, so a new callback is needed if
 * those change.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import android.widget.EditText
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.lanlavo.fastsale.data.model.ItemDTO
import kotlinx.coroutines.CoroutineScope

/**
 * Arguments are passed by position, so their order must match scheduleSearchFieldRefocus's
 * parameters exactly.
 */
internal fun scheduleSearchFieldRefocusAction(
    scope: CoroutineScope,
    scannerMode: String,
    keyboardController: SoftwareKeyboardController?,
    selectedItemState: MutableState<ItemDTO?>,
    searchFocusRequester: FocusRequester,
    searchKeyboardShowKeyState: MutableState<Int>,
    context: Context,
    searchKeyboardSuppressKeyState: MutableState<Int>,
    searchHardwareEditTextState: MutableState<EditText?>,
    searchQueryState: MutableState<String>,
    pendingProgrammaticFocusState: MutableState<Boolean>
): () -> Unit = {
    scheduleSearchFieldRefocus(
        scope,
        scannerMode,
        keyboardController,
        selectedItemState,
        searchFocusRequester,
        searchKeyboardShowKeyState,
        context,
        searchKeyboardSuppressKeyState,
        searchHardwareEditTextState,
        searchQueryState,
        pendingProgrammaticFocusState
    )
}
