/*
 * Holds fixed composable lambdas for the expiring lots report: a title, a back arrow, a search
 * field label and icon, and the header of the lot list. Each value is built once when the object
 * is first used and captures no state, so every caller gets the same instance.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Static composable pieces shared by the expiring lots report screen.
internal object `ComposableSingletons$ExpiringLotsReportScreenKt` {

    /**
     * The explicit SemiBold weight overrides whatever weight the theme's titleLarge style carries.
     */
    internal val expiringLotsTitle: @Composable () -> Unit = {
        Text(
            text = "\u0418\u0437\u0442\u0438\u0447\u0430\u0449 \u0441\u0440\u043e\u043a",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
    }

    /**
     * AutoMirrored flips the arrow in right-to-left layouts, and the content description lets
     * accessibility services announce it.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }

    internal val searchFieldLabel: @Composable () -> Unit = {
        Text(
            text = "\u041a\u043e\u0434 / \u0431\u0430\u0440\u043a\u043e\u0434 / \u0438\u043c\u0435 / \u043f\u0430\u0440\u0442\u0438\u0434\u0430"
        )
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = "Търси")
    }

    /**
     * Requires a LazyItemScope receiver, so it can only run inside a lazy list item; the divider
     * sits in the same item, so header and line scroll as one entry.
     */
    internal val columnHeaderItem: @Composable LazyItemScope.() -> Unit = {
        ExpiringLotsColumnHeader()
        HorizontalDivider()
    }
}
