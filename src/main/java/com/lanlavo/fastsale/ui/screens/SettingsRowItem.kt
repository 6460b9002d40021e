/*
 * Draws one selectable row per scanner entry in a lazy list. Each pair supplies a title and an
 * address, shown as two text lines beside a radio button. Clicking the row or the radio runs a
 * SelectScannerAction built from the shared prefs and three MutableState holders, so selection and
 * dialog visibility live outside this class. The radio is marked when the address state equals the
 * row's address.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Acts as the composable item lambda for a lazy list, so items must hold an entry for every index
 * the list passes.
 */
internal class SettingsRowItem(
    private val items: List<Pair<String, String>>,
    private val userPrefs: SharedPreferences,
    private val scannerBtName: MutableState<String>,
    private val scannerBtAddress: MutableState<String>,
    private val showScannerBtDialog: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The second value of the pair is the address that is compared against scannerBtAddress.
        val (title, address) = items[index]
        // Keyed on title, address and prefs, so the action is rebuilt only when these change; the
        // MutableState holders are passed in but are not keys.
        val onRowClick = remember(title, address, userPrefs) {
            SelectScannerAction(
                name = title,
                mac = address,
                userPrefs = userPrefs,
                scannerBtNameDelegate = scannerBtName,
                scannerBtAddressDelegate = scannerBtAddress,
                showScannerBtDialogDelegate = showScannerBtDialog,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = onRowClick,
                )
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Medium)
                Text(
                    address,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Reading the state during composition makes every row recompose when the selection
            // changes; with state "X", only rows whose address is "X" are selected.
            val selected = scannerBtAddress.value == address
            // Built with the same arguments as the row action, so a radio click and a row click
            // act alike.
            val onRadioClick = remember(title, address, userPrefs) {
                SelectScannerAction(
                    name = title,
                    mac = address,
                    userPrefs = userPrefs,
                    scannerBtNameDelegate = scannerBtName,
                    scannerBtAddressDelegate = scannerBtAddress,
                    showScannerBtDialogDelegate = showScannerBtDialog,
                )
            }
            RadioButton(
                selected = selected,
                onClick = onRadioClick,
            )
        }
        // A divider follows every row, including the last.
        HorizontalDivider()
    }
}
