/*
 * Renders one tappable card per credit sale in a lazy list, showing its document number, date,
 * time, total, payment type, optional invoice number and a follow-up hint. The class holds the
 * list and a selection state shared by every card. A LazyColumn calls the Item extension with an
 * index, and it reads the sale at that position. Tapping a card writes its sale into the shared
 * state, and each card then compares against that state to decide its highlight. Text colors
 * signal the document kind.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlavo.fastsale.ui.viewmodel.StornoCreditSalePickUi
import java.util.Locale

@Suppress("FunctionName")
internal class StornoCreditSalePickItem(
    private val items: List<StornoCreditSalePickUi>,
    private val selectedState: MutableState<StornoCreditSalePickUi?>,
) {
    @Composable
    public fun LazyItemScope.Item(index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val sale = items[index]
        // Matches on document number plus operation type rather than object identity, so two
        // entries sharing a number but differing in operation type are never both highlighted; a
        // null selection falls through to false via == true.
        val selected = selectedState.value?.let { it.documentNumber == sale.documentNumber && it.operationType == sale.operationType } == true
        // Checked in order, so invoice wins over fiscal receipt, which wins over complaint kind: a
        // sale with both an invoice and a fiscal receipt is colored primary.
        val documentTextColor =
            when {
                sale.hasInvoice -> MaterialTheme.colorScheme.primary
                sale.hasFiscalBon -> MaterialTheme.colorScheme.tertiary
                sale.isComplaintReclamationKind -> MaterialTheme.colorScheme.secondary
                else -> MaterialTheme.colorScheme.onSurface
            }
        // Keying remember on the state and the sale keeps the same click lambda across
        // recompositions until either changes.
        Card(
            onClick = remember(selectedState, sale) { { selectedState.value = sale } },
            modifier = Modifier.fillMaxWidth(),
            colors =
                CardDefaults.cardColors(
                    containerColor =
                        if (selected) {
                            MaterialTheme.colorScheme.primaryContainer
                        } else {
                            // Unselected cards use the surface variant at 45% opacity so the
                            // selected primary container stands out.
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
                        },
                ),
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(
                    "Продажба № ${sale.documentNumber}",
                    color = documentTextColor,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "Дата: ${formatSaleDate(sale.docDate)}",
                    color = documentTextColor,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "Час: ${formatSaleTime(sale.userRealTime)}",
                    color = documentTextColor,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Two decimals in the Bulgarian locale, which uses a comma as the decimal
                // separator, so 12.5 shows as 12,50.
                Text(
                    "Сума: ${
                        java.lang.String.format(
                            Locale.forLanguageTag("bg"),
                            "%.2f",
                            sale.totalSum,
                        )
                    }",
                    color = documentTextColor,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A null, empty or whitespace-only payment name shows a dash instead.
                val payName = sale.paymentTypeName?.trim()?.takeIf { it.isNotEmpty() } ?: "—"
                Text(
                    "Плащане: $payName",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                if (sale.hasInvoice) {
                    // A null invoiceNumber prints nothing after the label rather than the word
                    // null.
                    Text(
                        "Ф-ра: ${sale.invoiceNumber ?: ""}",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The priority here differs from the header: complaint kind is checked first, so a
                // complaint sale with an invoice gets secondary here but primary above.
                Text(
                    "→ ${sale.postSettlementFlowHint}",
                    color =
                        when {
                            sale.isComplaintReclamationKind -> MaterialTheme.colorScheme.secondary
                            sale.hasInvoice -> MaterialTheme.colorScheme.primary
                            sale.hasFiscalBon -> MaterialTheme.colorScheme.tertiary
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
