/*
 * Top-level composable lambdas for a back icon and a title, created once so all callers share the
 * same instances.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and accessibility services read out the
 * contentDescription.
 */
internal val unpaidDebtsBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад",
    )
}

/**
 * Uses titleLarge from the current MaterialTheme and overrides only the font weight.
 */
internal val unpaidDebtsTitle: @Composable () -> Unit = {
    Text(
        "Неплатени задължения",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge,
    )
}
