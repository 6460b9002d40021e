/*
 * Keeps fixed title, icon, lot-field text and loading UI as composable lambda values in one
 * singleton object, so every read returns the same lambda instance. Only the loading lambda takes
 * a parameter, the PaddingValues it is given. No call order is needed, and each value fits any
 * matching composable slot.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Shared stateless composable lambdas used by the sale item search report screen.
internal object ComposableSingletonsSaleItemSearchReportScreen {
    /**
     * The explicit SemiBold weight overrides the weight built into the theme's titleLarge style.
     */
    internal val saleItemSearchTitle: @Composable () -> Unit = {
        Text(
            text = "Търсене на стока в продажба",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Identical to itemDialogBackIcon; the content description is the label that screen readers
     * announce for the icon.
     */
    internal val searchBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
            modifier = Modifier
        )
    }

    internal val itemDialogBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
            modifier = Modifier
        )
    }

    /**
     * Color.Unspecified makes Text fall back to the style's color and then to the surrounding
     * content color.
     */
    internal val itemDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Избор на стока",
            modifier = Modifier,
            color = Color.Unspecified
        )
    }

    internal val lotPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Част от партидата; празно = всички",
            modifier = Modifier,
            color = Color.Unspecified
        )
    }

    internal val lotLabel: @Composable () -> Unit = {
        Text(
            text = "Партида (по избор)",
            modifier = Modifier,
            color = Color.Unspecified
        )
    }

    /**
     * Fills the space left after the given padding, so the spinner is centred in the area the
     * padding leaves free. With propagateMinConstraints false the indicator keeps its own size
     * instead of being stretched to the Box's minimum size.
     */
    internal val loadingContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false,
            content = {
                CircularProgressIndicator(
                    modifier = Modifier
                )
            }
        )
    }
}
