/*
 * Renders the body of a partner search dialog as a composable column that is generic over the
 * result item type, with every piece of state owned by the caller and passed in. The mutable
 * states scanRequested, scanFieldState and scanEditText are written here and read by the caller.
 * Tapping the mode field raises scanRequested. The QR section offers either an outlined scan
 * button with an inline scanner field or a tonal button that calls onSelect. Filter edits go to
 * onSearchChange, and a tap on a result goes to onItemClick. A tap anywhere on the list clears
 * focus and hides the soft keyboard.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import android.widget.EditText
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.lanlavo.fastsale.ui.components.ScannerBarcodeOutlineField
import com.lanlavo.fastsale.ui.components.hideIme
import com.lanlavo.fastsale.ui.components.hideImeForActivity
import com.lanlavo.fastsale.ui.components.trackAsInputField

// Column content of the partner search dialog: the search mode field, the path label,
// the QR scan actions, the search field and the lazy list of results.
@Composable
private fun <T> partnerSearchDialogContent(
    partnerName: String,
    onSelect: (() -> Unit)?,
    showOutlinedAction: Boolean,
    onSearchClick: (() -> Unit)?,
    isLoading: Boolean,
    scanningActive: Boolean,
    focusRequester: FocusRequester,
    filterText: String,
    onSearchChange: (String) -> Unit,
    items: List<T>,
    itemsLabel: String,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    context: Context,
    query: String,
    onItemClick: (T) -> Unit,
    scanRequested: MutableState<Boolean>,
    searchModeLabel: String,
    scanFieldState: MutableState<TextFieldValue>,
    onScanned: (String) -> Unit,
    scanEditText: MutableState<EditText?>,
    searchLabel: String
) { Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The field itself is disabled, so taps are handled by the surrounding box.
        Box(modifier = Modifier.fillMaxWidth().clickable { scanRequested.value = true }, contentAlignment = Alignment.TopStart) {
            // The shown value is the caller's searchModeLabel, and onValueChange is a no-op
            // because a disabled field cannot be edited.
            OutlinedTextField(
                value = searchModeLabel,
                onValueChange = { },
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
                label = { Text("Търси по") },
                leadingIcon = { Icon(Icons.Default.FilterList, contentDescription = null) },
                trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
                singleLine = true
            )
        }
        // partnerName is shown as given, with no check for an empty value.
        Text(
            text = "Път: $partnerName",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The whole QR section exists only when onSelect is non-null; with null, neither scan
        // button nor scanner field is composed.
        if (onSelect != null) {
            // The outlined variant needs both showOutlinedAction and a non-null onSearchClick; if
            // showOutlinedAction is true but onSearchClick is null, the tonal button that calls
            // onSelect is shown instead.
            if (showOutlinedAction && onSearchClick != null) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The scanner field appears only while scanningActive is true, and the same
                    // flag disables the search field below, so only one of the two text inputs is
                    // editable at a time.
                    if (scanningActive) {
                        Text(
                            text = "Сканирайте QR кода от фискалния бон с четеца.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // onValueChange rebuilds the value with the cursor collapsed at the end,
                        // so a raw text of length 12 gets TextRange(12) and further characters
                        // append after it. A completed scan is handed to handleScannedReceipt with
                        // onScanned and the field state. onFocused stores the focused EditText in
                        // scanEditText for the caller.
                        ScannerBarcodeOutlineField(
                            value = scanFieldState.value,
                            onValueChange = { raw -> scanFieldState.value = TextFieldValue(raw, TextRange(raw.length)) },
                            onScanned = { raw -> handleScannedReceipt(onScanned, scanFieldState, raw) },
                            modifier = Modifier.fillMaxWidth(),
                            label = "QR от фискален бон",
                            placeholder = "Сканирайте тук…",
                            leadingIcon = { Icon(Icons.Default.QrCodeScanner, contentDescription = null) },
                            onFocused = { it -> scanEditText.value = it },
                            singleLine = true
                        )
                    }
                    // The click passes onSearchClick together with scanFieldState to
                    // handleScanAction rather than calling onSearchClick directly.
                    OutlinedButton(onClick = {
                        handleScanAction(onSearchClick, scanFieldState)
                    }, modifier = Modifier.fillMaxWidth()) { Text(text = "Сканиране на QR код") }
                }
            } else {
                // The tonal button calls onSelect itself and is disabled while isLoading, so taps
                // during a load do not start another selection.
                FilledTonalButton(
                    onClick = onSelect,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading
                ) {
                    // While loading, an 18dp spinner, which includes its 8dp end padding, takes
                    // the place of the scanner icon ahead of the label.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp).padding(end = 8.dp),
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(Icons.Default.QrCodeScanner, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
                    }
                    Text("Сканирай от QR кода на фискален бон")
                }
            }
        }
        // The field is controlled: filterText comes from the caller and every edit goes to
        // onSearchChange. The clear icon shows only for non-empty text and sends an empty string.
        // focusRequester lets the caller move focus here.
        OutlinedTextField(
            value = filterText,
            onValueChange = onSearchChange,
            modifier = Modifier.fillMaxWidth().trackAsInputField().focusRequester(focusRequester),
            enabled = !scanningActive,
            label = { Text("Търси $searchLabel") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = { if (filterText.isNotEmpty()) { IconButton(onClick = { onSearchChange("") }) { Icon(Icons.Default.Clear, contentDescription = null) } } },
            singleLine = true
        )
        // The count always reflects items.size, so an empty list reads as 0 followed by
        // itemsLabel.
        Text(
            text = "${items.size} $itemsLabel",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The list scroll position is remembered across recompositions of this content.
        val listState = rememberLazyListState()
        val view = LocalView.current
        // The lambda is rebuilt only when one of the four keys changes. It force-clears focus and
        // then hides the keyboard through the controller, if present, and through both helper
        // functions.
        val clearAction = remember(focusManager, keyboardController, context, view) {
            { focusManager.clearFocus(force = true); keyboardController?.hide(); hideIme(context, view); hideImeForActivity(context) }
        }
        // pointerInput(Unit) below never restarts because its key never changes, so it reads the
        // lambda through this updated state to always call the latest clearAction.
        val currentClear by rememberUpdatedState(clearAction)
        // Height is capped at 400dp so long result lists scroll inside the dialog, and a tap on
        // the list dismisses the keyboard.
        LazyColumn(
            modifier = Modifier.heightIn(max = 400.dp).pointerInput(Unit) { detectTapGestures(onTap = { currentClear() }) },
            state = listState
        ) {
            // With no items, a single centred placeholder line that includes query is shown
            // instead of rows.
            if (items.isEmpty()) {
                item {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("Няма намерени $query", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            } else {
                // Each item is displayed through its toString, cut to two lines, and a click hands
                // that same item to onItemClick.
                items(items) { item ->
                    TextButton(
                        onClick = { onItemClick(item) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            text = item.toString(),
                            modifier = Modifier.fillMaxWidth(),
                            maxLines = 2
                        )
                    }
                 }
            }
        }
        }
}
