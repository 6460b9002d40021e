/*
 * Renders one uninvoiced sale as a full-width lazy-list card, deriving its selection key and
 * invoice state and passing them, with the shared selection state, to SaleCardContent.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lanlavo.fastsale.data.model.UninvoicedSaleDTO

// Row of the uninvoiced sales list; sales keyed by (operation type, document number)
@Composable
internal fun LazyItemScope.InvoicingSaleItem(
    items: List<UninvoicedSaleDTO>,
    index: Int,
    selectedKeysState: MutableState<Set<Pair<Any?, Any?>>>
) {
    val sale = items[index]
    // Membership below uses Pair equality, so a sale counts as selected only when both operation
    // type and document number match a stored pair.
    val key = sale.operationType to sale.documentNumber
    // Reading selectedKeysState.value here makes this item recompose whenever the shared set is
    // replaced.
    val isSelected = key in selectedKeysState.value
    val isReceived = sale.invoiceReceived

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = if (isReceived) {
            // Dimmed card for sales whose invoice was already received
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.65f)
            )
        } else {
            CardDefaults.cardColors()
        }
    ) {
        // The whole MutableState is passed, not just its set, so SaleCardContent has what it needs
        // to replace the selection.
        SaleCardContent(
            isInvoiceReceived = isReceived,
            isSelected = isSelected,
            key = key,
            sale = sale,
            selectedKeysState = selectedKeysState
        )
    }
}
