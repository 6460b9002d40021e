package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavo.fastsale.ui.viewmodel.StornoCreditSalePickUi
import java.util.Locale
import kotlin.math.absoluteValue

@Composable
internal fun SaleItemSearchResultCard(
    sale: StornoCreditSalePickUi,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "Продажба № ${sale.documentNumber}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Uses docDate when userRealTime is null, while the time text only ever comes from
                // userRealTime.
                Text(
                    text = formatSaleItemSearchDate(sale.userRealTime ?: sale.docDate),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = formatSaleItemSearchTime(sale.userRealTime),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A missing unit price falls back to the sale total. Both show as absolute values, so
            // a negative amount such as -12.5 renders as "12.50". Locale.US keeps the dot as the
            // decimal separator.
            val priceText = sale.itemUnitPrice?.let { unitPrice ->
                "Цена: ${String.format(Locale.US, "%.2f", unitPrice.absoluteValue)} лв."
            } ?: "Сума: ${String.format(Locale.US, "%.2f", sale.totalSum.absoluteValue)} лв."
            Text(
                text = priceText,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
            )
            // The separator goes only before the second and later lots. An empty lot list adds
            // nothing.
            sale.itemSaleLots.forEachIndexed { index, lot ->
                SaleItemSearchLotMetaSection(
                    ui = lot,
                    showSeparator = index > 0,
                )
            }
            if (sale.hasInvoice) {
                Text(
                    text = "Ф-ра: ${sale.invoiceNumber.orEmpty()}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * Records which lot was picked, then switches the screen to the ITEM phase.
 */
private fun selectItemPhase(
    index: Int,
    selectedLotIndexState: MutableIntState,
    phase: MutableState<SaleItemSearchPhase>,
) {
    selectedLotIndexState.intValue = index
    phase.value = SaleItemSearchPhase.ITEM
}

// Hides the partner dialog; leaves the screen when no partner has been chosen.
private fun dismissAndPopIfNoPartner(
    navController: NavController,
    partnerDialogVisibleState: MutableState<Boolean>,
    selectedPartnerState: MutableState<PartnerDTO?>,
) {
    // The dialog is hidden whether or not a partner is set.
    partnerDialogVisibleState.value = false
    if (selectedPartnerState.value == null) {
        navController.popBackStack()
    }
}
