package com.lanlavo.fastsale.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.lanlavo.fastsale.ui.components.DismissKeyboardOutsideInputFields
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
        // Every screen of the app: a tap outside its input fields clears focus and hides the keyboard.
        content = { DismissKeyboardOutsideInputFields(LocalFocusManager.current, LocalSoftwareKeyboardController.current, content = content) },
    )
}
