/*
 * Renders a settings card whose switch turns GPS tagging of saved records on or off and stores the
 * choice through OperationGpsTagPreferences. When the user switches it on, the code checks for
 * location permission first. If permission is already held, tagging is enabled at once. If not,
 * fine and coarse location are requested, and the launcher callback decides the final state from
 * the grant result. The local `enabled` state and the stored preference are always written
 * together, so the switch shows what is persisted. A red warning appears whenever tagging is on
 * but location permission is missing.
 */
package com.lanlavo.fastsale.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlavo.fastsale.util.OperationGpsTagHelper
import com.lanlavo.fastsale.util.OperationGpsTagPreferences

@Composable
fun GpsTagSettingsSection(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The value is read from preferences only on first composition. After that it changes only in
    // the handlers below, and each handler also writes the preference.
    var enabled by remember { mutableStateOf(OperationGpsTagPreferences.isEnabled(context)) }
    // The launcher must be registered during composition, before the switch handler can call
    // `launch` on it.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        // Enabled if any of the requested permissions was granted
        val granted = grants.values.any { it }
        // A full denial stores false, so the switch falls back to off after the user flipped it
        // on. Granting only coarse location still counts as enabled.
        enabled = granted
        OperationGpsTagPreferences.setEnabled(context, granted)
    }

    OutlinedCard(modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "GPS таг",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                "При запис GPS се добавя в забележката на всеки ред в базата (формат: текст | GPS: ширина,дължина) за справки / Microinvest. " +
                    "На термобележката GPS не се печата.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Добавяне на GPS в забележка")
                Switch(
                    checked = enabled,
                    onCheckedChange = { want ->
                        if (!want) {
                            // Turning tagging off needs no permission check and takes effect
                            // immediately.
                            enabled = false
                            OperationGpsTagPreferences.setEnabled(context, false)
                        } else if (OperationGpsTagHelper.hasLocationPermission(context)) {
                            enabled = true
                            OperationGpsTagPreferences.setEnabled(context, true)
                        } else {
                            // The switch stays off here. It turns on only if the permission
                            // callback reports a grant.
                            launcher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                        }
                    }
                )
            }
            // Permission is checked again on every recomposition. This covers a preference stored
            // as true while location access is no longer held.
            if (enabled && !OperationGpsTagHelper.hasLocationPermission(context)) {
                Text(
                    "Липсва разрешение за местоположение — GPS няма да се записва. Разрешете достъпа при следващ старт или включете отново превключвателя.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
