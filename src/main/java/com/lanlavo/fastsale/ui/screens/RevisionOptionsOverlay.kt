/*
 * Shows the revision options in an AlertDialog whose content is a column of buttons. The two icon
 * buttons scroll the given LazyListState in a coroutine and leave the dialog open. The three
 * full-width buttons each call an OrdersViewModel row operation and then close the dialog through
 * onDismiss, as does the close button.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import kotlinx.coroutines.launch

/**
 * The revision document's options: to the top or the end of its line list, Σ (one line per item
 * and lot, the counted quantities summed), clear all lines, clear the lines counted 0.
 */
@Composable
internal fun RevisionOptionsOverlay(
    viewModel: OrdersViewModel,
    listState: LazyListState,
    onDismiss: () -> Unit,
) {
    // The scope belongs to the dialog's composition, so a scroll that is still running is
    // cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val labels = ComposableSingletonsRevisionOptionsOverlay
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row {
                    IconButton(onClick = { scope.launch { scrollLeftToTop(listState) } }, content = labels.scrollToTopIcon)
                    IconButton(onClick = { scope.launch { scrollLeftToEnd(listState) } }, content = labels.scrollToEndIcon)
                }
                // Each of these actions runs the view-model call first, then dismisses the dialog,
                // both within the same click.
                OutlinedButton(onClick = { viewModel.sumRevisionRows(); onDismiss() }, Modifier.fillMaxWidth(), content = labels.sumRowsLabel)
                // The same clearRows call serves both buttons. The flag chooses between every line
                // and only the lines counted 0.
                OutlinedButton(onClick = { viewModel.clearRows(onlyZeroQuantity = false); onDismiss() }, Modifier.fillMaxWidth(), content = labels.clearRowsLabel)
                OutlinedButton(onClick = { viewModel.clearRows(onlyZeroQuantity = true); onDismiss() }, Modifier.fillMaxWidth(), content = labels.clearZeroQtyRowsLabel)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = labels.closeLabel) },
    )
}
