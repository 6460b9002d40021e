/*
 * Holds composable lambdas for a user-switch dialog: three button labels, a password-or-card
 * label, and scan and clear icons. Each is a val of a singleton object, so it is built once and
 * shared rather than recreated on every recomposition.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
internal object ComposableSingletons_SwitchUserDialogKt {
    /**
     * The RowScope receiver on these three labels fits Material 3 button content slots, unlike the
     * plain lambdas below.
     */
    internal val lambda_next: @Composable RowScope.() -> Unit = { Text("Напред") }

    internal val lambda_deny: @Composable RowScope.() -> Unit = { Text("Отказ") }

    internal val lambda_back: @Composable RowScope.() -> Unit = { Text("Назад") }

    internal val lambda_passwordOrCard: @Composable () -> Unit = { Text("Парола / карта") }

    /**
     * contentDescription gives screen readers a label for this icon-only element.
     */
    internal val lambda_scanIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.QrCodeScanner, contentDescription = "Сканирай код") }

    internal val lambda_clearIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Clear, contentDescription = "Изчисти") }
}
