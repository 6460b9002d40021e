/*
 * Holds composable lambdas for a transfer-request reports screen: a semi-bold titleLarge title,
 * back-arrow icons, and labels for the options, repeat-request and close actions. Each is a val of
 * a singleton object, so it is built once and reused across recompositions.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.text.font.FontWeight

@StabilityInferred(parameters = 0)
internal object ComposableSingletons_TransferRequestReportsScreenKt {
    internal val lambda_title: @Composable () -> Unit = {
        Text(
            text = "Заявка за трансфер",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the Alt lambda below draws the
     * same icon as a separate instance.
     */
    internal val lambda_backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }

    internal val lambda_backIconAlt: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }

    /**
     * This has the same text as the next lambda but a RowScope receiver, so it fits a button's
     * content slot, while the plain version fits slots typed () -> Unit.
     */
    internal val lambda_optionsButtonText: @Composable RowScope.() -> Unit = { Text("Опции") }

    internal val lambda_optionsText: @Composable () -> Unit = { Text("Опции") }

    internal val lambda_repeatRequestText: @Composable RowScope.() -> Unit = { Text("Повтори заявката") }

    internal val lambda_closeText: @Composable RowScope.() -> Unit = { Text("Затвори") }
}
