/*
 * Renders a settings section where, for each operation in PrintOnSaveChannels.operationPrintItems,
 * the user decides whether saving prints to a thermal printer and, where supported, to a fiscal
 * device. Current toggle values are read once into two remembered snapshot-state maps. Each switch
 * writes through a PrintOnSaveChannels setter and then updates its map, which makes the UI
 * recompose. Device availability decides whether a column's switches are enabled, and a warning
 * line appears for each missing device. A one-time effect asks PrintOnSaveChannels to clear
 * ineligible fiscal preferences.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanlavo.fastsale.util.PrintOnSaveChannels

@Composable
fun FiscalPrintOnSaveSettingsSection(modifier: Modifier = Modifier) {
    // The switch callbacks capture ctx and use it for every preference write.
    val ctx = LocalContext.current
    // Both flags are re-read on every recomposition; they only enable or disable switches and
    // never change the stored toggle values.
    val thermalAvailable = PrintOnSaveChannels.isThermalPrintConfigured(ctx)
    val fiscalAvailable = PrintOnSaveChannels.isFiscalDeviceConfigured(ctx)
    // Keyed on Unit, so it runs once when the section enters composition, not on later
    // recompositions.
    LaunchedEffect(Unit) {
        PrintOnSaveChannels.clearIneligibleFiscalPrefs(ctx)
    }
    // remember keeps the map across recompositions, so preferences are read only when the section
    // first composes. After that, the map drives what the switches show.
    val thermalState = remember { mutableStateMapOf<String, Boolean>().apply {
        PrintOnSaveChannels.operationPrintItems.forEach { (key, _) ->
            put(key, PrintOnSaveChannels.isThermalPrintOnSaveToggleEnabled(ctx, key))
        }
    } }
    // Only keys for which supportsFiscalPrint is true get an entry, because only those rows draw a
    // fiscal switch.
    val fiscalState = remember { mutableStateMapOf<String, Boolean>().apply {
        PrintOnSaveChannels.operationPrintItems.forEach { (key, _) ->
            if (PrintOnSaveChannels.supportsFiscalPrint(key)) {
                put(key, PrintOnSaveChannels.isFiscalPrintOnSaveToggleEnabled(ctx, key))
            }
        }
    } }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider()
        Text(
            "Печат на документ след Запис",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge
        )
        Text(
            "Може да включите принтер, ФУ или и двете. При включени и двете и налични устройства — при печат ще изберете канал.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The warning appears in addition to disabling the switches; the printer switches stay
        // visible but inactive.
        if (!thermalAvailable) {
            Text(
                "Няма добавен принтер — плъзгачите „Принтер“ са неактивни.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }
        if (!fiscalAvailable) {
            Text(
                "Няма добавено фискално устройство — плъзгачите „ФУ“ са неактивни.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Empty weighted text fills the label column, matching the weight(1f) label in each
            // item row, so the two headings sit above their switch columns.
            Text("", modifier = Modifier.weight(1f))
            Text(
                "Принтер",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(horizontal = 8.dp)
            )
            Text(
                "ФУ",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(horizontal = 8.dp)
            )
        }
        // One row per operation, in the order of operationPrintItems; each entry destructures into
        // a key and a display label.
        PrintOnSaveChannels.operationPrintItems.forEach { (key, label) ->
            val supportsFiscal = PrintOnSaveChannels.supportsFiscalPrint(key)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    label,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
                )
                // A key missing from the map shows as unchecked because of the == true test. The
                // preference is written before the map changes, so the switch flips only after the
                // setter call returns.
                Switch(
                    checked = thermalState[key] == true,
                    onCheckedChange = { enabled ->
                        PrintOnSaveChannels.setThermalPrintOnSave(ctx, key, enabled)
                        thermalState[key] = enabled
                    },
                    enabled = thermalAvailable
                )
                if (supportsFiscal) {
                    // Uses the same write-then-update order as the printer switch, but against the
                    // fiscal preferences.
                    Switch(
                        checked = fiscalState[key] == true,
                        onCheckedChange = { enabled ->
                            PrintOnSaveChannels.setFiscalPrintOnSave(ctx, key, enabled)
                            fiscalState[key] = enabled
                        },
                        enabled = fiscalAvailable
                    )
                } else {
                    // Keeps the row aligned where the fiscal switch would be
                    Spacer(Modifier.width(52.dp))
                }
            }
        }
    }
}
