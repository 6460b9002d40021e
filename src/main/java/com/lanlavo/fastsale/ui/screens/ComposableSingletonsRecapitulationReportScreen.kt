/*
 * Supplies the fixed title and back-arrow icon that the recapitulation report screen passes into
 * slots. Each val holds one lambda, so every use shares the same instance, and none of them takes
 * parameters.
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
 * Статические composable-лямбды экрана [RecapitulationReportScreen], создаются
 * один раз и переиспользуются при каждой рекомпозиции.
 */
@Suppress("ObjectPropertyNaming", "ktlint:standard:property-naming")
internal object ComposableSingletonsRecapitulationReportScreen {
    val `recapitulationTitle`: @Composable () -> Unit = @Composable {
        Text(
            text = "Рекапитулация",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
    }

    val `backIcon`: @Composable () -> Unit = @Composable {
        // The AutoMirrored arrow flips horizontally in right-to-left layouts, and
        // contentDescription gives screen readers a label.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }
}
