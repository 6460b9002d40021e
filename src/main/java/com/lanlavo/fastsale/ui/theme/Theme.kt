package com.lanlavo.fastsale.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import com.lanlavo.fastsale.util.AppThemeMode
import com.lanlavo.fastsale.util.resolveDarkTheme

/**
 * Тема на приложението: светла или тъмна според избрания [AppThemeMode]
 * (SYSTEM следва настройката на устройството).
 */
@Composable
fun MicroinvestOrdersTheme(
    appThemeMode: AppThemeMode = AppThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (appThemeMode.resolveDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}
