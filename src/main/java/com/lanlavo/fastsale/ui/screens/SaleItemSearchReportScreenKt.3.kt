package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavo.fastsale.ui.viewmodel.SaleItemSearchLineLotUi
import java.util.Locale
import kotlin.math.abs

// Draws the non-empty lot details in a column, under an optional divider; draws nothing when all are empty.
@Composable
private fun SaleItemSearchLotMetaSection(
    ui: SaleItemSearchLineLotUi,
    showDivider: Boolean,
) {
    val parti = saleItemSearchLotLabel(ui.lot)
    val shelfEnd = saleItemSearchLotDateLabel(ui.endDate)
    val produced = saleItemSearchLotDateLabel(ui.productionDate)
    // Blank or whitespace-only text counts as absent.
    val serial = ui.serialNo?.trim()?.takeIf { it.isNotEmpty() }
    val location = ui.storageLocation?.trim()?.takeIf { it.isNotEmpty() }
    // Quantities within 1e-9 of zero count as absent, so a zero is not shown. The rest are rounded
    // to three decimals in US format, then trailing zeros and a bare point are dropped: 2.5 shows
    // "2.5", 3.0 shows "3".
    val qty = ui.quantity?.takeIf { abs(it) > 1e-9 }?.let { q ->
        String.format(Locale.US, "%.3f", q).trimEnd('0').trimEnd('.')
    }
    // Returning here also skips the divider, so no divider appears with nothing under it.
    if (parti == null && shelfEnd == null && produced == null && serial == null && location == null && qty == null) {
        return
    }
    if (showDivider) {
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        parti?.let { SaleItemSearchLotMetaLine("Партида", it) }
        qty?.let { SaleItemSearchLotMetaLine("К-во", it) }
        shelfEnd?.let { SaleItemSearchLotMetaLine("Годно до", it) }
        produced?.let { SaleItemSearchLotMetaLine("Произведено", it) }
        serial?.let { SaleItemSearchLotMetaLine("Сериен №", it) }
        location?.let { SaleItemSearchLotMetaLine("Локация", it) }
    }
}
