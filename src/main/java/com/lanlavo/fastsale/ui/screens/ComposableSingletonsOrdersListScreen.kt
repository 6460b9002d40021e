/*
 * Supplies the fixed, parameterless pieces of UI that the orders list screen passes into slots: a
 * bold app title, person, sync and settings icons, an OK label and a warning banner. Each val
 * holds one lambda, so every use shares the same instance.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Статические composable-лямбды экрана [OrdersListScreen], создаются один раз
 * и переиспользуются при каждой рекомпозиции.
 */
@Suppress("ObjectPropertyNaming", "ktlint:standard:property-naming")
internal object ComposableSingletonsOrdersListScreen {
    /**
     * The style is read from MaterialTheme.typography at composition, so the title follows
     * whatever theme surrounds the caller, with the weight set to SemiBold.
     */
    val `fastSaleTitle`: @Composable () -> Unit = @Composable {
        Text(
            text = "FastSale",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
    }

    val `shiftIcon`: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Person, contentDescription = "Смяна на потребител")
    }

    val `syncIcon`: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Sync, contentDescription = "Синхронизация")
    }

    val `settingsIcon`: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Settings, contentDescription = "Настройки")
    }

    /**
     * The RowScope receiver lets this be passed where a slot expects RowScope.() -> Unit, as
     * Material3 button content does.
     */
    val `okButtonText`: @Composable RowScope.() -> Unit = @Composable {
        Text("ОК")
    }

    val `developmentBanner`: @Composable () -> Unit = @Composable {
        Text("!!! В Н И М А Н И Е !!!")
    }
}
