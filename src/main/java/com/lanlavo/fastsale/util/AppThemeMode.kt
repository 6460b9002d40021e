/*
 * Stores the app's theme choice as a short string in SharedPreferences, turns it into a
 * dark-or-light decision inside composition, and draws a row of chips for picking it. The saved
 * value is read through fromPrefs. resolveDarkTheme then gives the boolean for the theme. The
 * selector only reports the tapped mode through its callback, so the caller must save it and pass
 * the new mode back in.
 */
package com.lanlavo.fastsale.util

import android.content.SharedPreferences
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

enum class AppThemeMode(val prefValue: String, val label: String) {
    SYSTEM("system", "От устройството"),
    DARK("dark", "Тъмна"),
    LIGHT("light", "Светла");

    companion object {
        const val PREF_APP_THEME_MODE = "app_theme_mode"

        /**
         * A null, empty or unmatched value falls back to SYSTEM. For example, "Dark" does not
         * equal "dark", so it yields SYSTEM.
         */
        fun fromPrefValue(value: String?): AppThemeMode =
            entries.firstOrNull { it.prefValue == value } ?: SYSTEM

        fun fromPrefs(prefs: SharedPreferences): AppThemeMode =
            fromPrefValue(prefs.getString(PREF_APP_THEME_MODE, null))
    }
}

@Composable
fun AppThemeMode.resolveDarkTheme(): Boolean = when (this) {
    // Only SYSTEM reads the device setting, so only this mode follows the device between light and
    // dark. DARK and LIGHT ignore it.
    AppThemeMode.SYSTEM -> isSystemInDarkTheme()
    AppThemeMode.DARK -> true
    AppThemeMode.LIGHT -> false
}

@Composable
fun AppThemeModeSelector(
    themeMode: AppThemeMode,
    onThemeModeSelected: (AppThemeMode) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        Text(
            "Тема",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
        // The horizontal scroll keeps every chip reachable when the labels are wider than the
        // screen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // There is one chip per enum entry, in declaration order, so a new entry gets a chip
            // without further changes. The highlight depends only on themeMode, so a tap shows
            // nothing until the caller updates it.
            for (mode in AppThemeMode.entries) {
                FilterChip(
                    selected = themeMode == mode,
                    onClick = { onThemeModeSelected(mode) },
                    label = { Text(mode.label) }
                )
            }
        }
    }
}
