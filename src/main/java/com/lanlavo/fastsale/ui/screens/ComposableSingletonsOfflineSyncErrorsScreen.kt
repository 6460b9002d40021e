/*
 * Holds fixed Compose UI pieces (labels, notices, a loading spinner, spacers) as top-level lambda
 * values, so screens can pass them straight into composable slots. Each lambda's receiver type
 * says where it fits: RowScope ones go in button content, LazyItemScope ones in lazy list items,
 * and receiver-less ones in title or text slots. None of them reads state, and each top-level val
 * is built once, so the same lambda instance is reused on every recomposition.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val syncErrorsTitle: @Composable () -> Unit = {
    Text("Грешки при синхронизация")
}

internal val backButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Назад")
}

internal val missingDocumentsText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Документи, които не са качени в Microinvest. Прегледайте обяснението и изберете действие.",
        modifier = Modifier.padding(vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * The Box takes the full item width and centres its child, so the spinner stays horizontally
 * centred whatever width the list gives, with 24dp of space above and below.
 */
internal val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}

/**
 * Spacer and Text are emitted as siblings with no wrapping layout here, so how they stack is up to
 * the caller's item layout.
 */
internal val noErrorsText: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
    Text(
        text = "Няма записани грешки.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge
    )
}

internal val smallSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
}

internal val removeConfirmText: @Composable () -> Unit = {
    Text(text = "Премахни от опашката?")
}

/**
 * The error colour sets this label apart as the destructive choice, unlike the plain cancel
 * labels.
 */
internal val removeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Премахни", color = MaterialTheme.colorScheme.error)
}

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Отказ")
}

internal val allowSyncTitle: @Composable () -> Unit = {
    Text(text = "Позволи Синхронизация")
}

internal val syncWarningText: @Composable () -> Unit = {
    Text(text = "След синхронизация, обърнете внимание на липсващите номера!")
}

internal val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
}

internal val cancelDialogButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Отказ")
}

internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Опитай отново")
}

internal val removeOutlinedLabel: @Composable RowScope.() -> Unit = {
    Text("Премахни")
}

/**
 * Icon and Text are laid out side by side by the button's row.
 */
internal val copyButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ContentCopy, null)
    Text("Копирай")
}
