/*
 * Draws one selectable row of a settlement list, with a checkbox, the operation label and document
 * number, the date, and the open amount. The change handler comes from ToggleDocSelection, which
 * gets the shared openDocs and selectedDocs states and the snackbar host. The row only reads the
 * checked flag it is given, so the tick shows whatever the caller derives from the selection.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.SettlementDocRow(
    doc: OpenDebtDoc,
    key: Pair<Int, Int>,
    checked: Boolean,
    openDocs: MutableState<List<OpenDebtDoc>>,
    selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope
) {
    // Adds or removes this document's key from the current selection, one document type at a time
    val onCheckedChange: (Boolean) -> Unit = remember(doc, key, scope) {
        // The handler is rebuilt only when doc, key or scope changes. selectedDocs, openDocs and
        // snackbarHostState are not keys, so the cached handler keeps the instances it first
        // received.
        ToggleDocSelection(doc, scope, key, selectedDocs, openDocs, snackbarHostState)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 62.dp)
            .padding(horizontal = 6.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.height(52.dp))
        // weight(1f) gives this column all leftover width, pushing the amount to the row's right
        // end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("${opLabel(doc.operationType)} ${doc.documentNumber}", fontWeight = FontWeight.SemiBold, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
            // A null date shows as "-".
            Text(doc.date ?: "-", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        // Formatted with the default locale to two decimals without grouping, so 1234.5 shows as
        // "1234.50", or "1234,50" where the locale uses a comma.
        Text(
            text = String.format("%.2f", doc.openAmount),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
    }
}
