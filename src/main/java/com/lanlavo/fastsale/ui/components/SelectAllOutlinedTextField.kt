/*
 * Wraps the Material3 OutlinedTextField so that its whole text is selected when the field gains
 * focus or is tapped. Each overload keeps a remembered TextFieldValue and replaces it during
 * composition whenever the caller's text differs from it. A change in focus state, reported by
 * onFocusChanged, restarts a LaunchedEffect that selects all after 80 ms. Taps select all at once
 * through pointerInput. The String overload keeps selection internal, while the TextFieldValue
 * overload also passes every selection change to its caller.
 */
package com.lanlavo.fastsale.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.delay

/**
 * Sets the selection to cover the full text, so "12.5" gets TextRange(0, 4) and empty text gets
 * the collapsed range 0..0.
 */
private fun selectAllTfv(tfv: TextFieldValue): TextFieldValue =
    tfv.copy(selection = TextRange(0, tfv.text.length))

@Composable
fun SelectAllOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    textStyle: TextStyle = LocalTextStyle.current,
    readOnly: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    colors: androidx.compose.material3.TextFieldColors = OutlinedTextFieldDefaults.colors(),
    onFocusChanged: ((Boolean) -> Unit)? = null
) {
    // Sync: if content changed from above, take the new text with the cursor at the end
    var tfv by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // Only the text is compared, so the local selection survives recomposition while the text
    // matches. Because typed text is passed back up, the two stay equal after typing. If the
    // parent sets "5" while tfv holds "12", tfv becomes "5" with the cursor at 1.
    if (tfv.text != value) tfv = TextFieldValue(value, TextRange(value.length))

    var hasFocus by remember { mutableStateOf(false) }

    // Select all 80 ms after focus is gained
    LaunchedEffect(hasFocus) {
        // Losing focus also restarts the effect but does nothing. A focus change within the 80 ms
        // cancels the pending selection, and each new gain of focus selects all again.
        if (hasFocus) {
            delay(80)
            // The caller is not told, because the String callback only carries text.
            tfv = selectAllTfv(tfv)
        }
    }

    OutlinedTextField(
        value = tfv,
        onValueChange = { new ->
            tfv = new
            onValueChange(new.text)
        },
        modifier = modifier
            .trackAsInputField()
            .onFocusChanged { fc ->
                hasFocus = fc.isFocused
                // Runs after hasFocus is set, so the caller sees the same focus state that drives
                // the select-all.
                onFocusChanged?.invoke(fc.isFocused)
            }
            // A tap selects all text; keyed on tfv.text so the handler restarts when the text changes.
            .pointerInput(tfv.text) {
                // Each tap sets the selection to the whole current text. The handler restarts
                // whenever the text changes.
                detectTapGestures(onTap = { tfv = selectAllTfv(tfv) })
            },
        readOnly = readOnly,
        textStyle = textStyle,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        colors = colors
    )
}

/** TextFieldValue overload — for fields that already manage their own TextFieldValue state. */
@Composable
fun SelectAllOutlinedTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    textStyle: TextStyle = LocalTextStyle.current,
    readOnly: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    colors: androidx.compose.material3.TextFieldColors = OutlinedTextFieldDefaults.colors()
) {
    var tfv by remember { mutableStateOf(value) }
    // Here the caller's whole value replaces the local one when the text differs. A selection-only
    // change from the caller is ignored while the text matches.
    if (tfv.text != value.text) tfv = value

    var hasFocus by remember { mutableStateOf(false) }

    LaunchedEffect(hasFocus) {
        if (hasFocus) {
            delay(80)
            // The select-all is passed to onValueChange so the caller's TextFieldValue holds the
            // same selection as the field.
            val selected = selectAllTfv(tfv)
            tfv = selected
            onValueChange(selected)
        }
    }

    OutlinedTextField(
        value = tfv,
        onValueChange = { new -> tfv = new; onValueChange(new) },
        modifier = modifier
            .trackAsInputField()
            .onFocusChanged { fc -> hasFocus = fc.isFocused }
            .pointerInput(tfv.text) {
                // As with focus, a tap selects all and hands the new value to the caller.
                detectTapGestures(onTap = {
                    val selected = selectAllTfv(tfv)
                    tfv = selected
                    onValueChange(selected)
                })
            },
        readOnly = readOnly,
        textStyle = textStyle,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        colors = colors
    )
}
