/*
 * Holds the text labels and month-navigation icons for a compact month date picker dialog as
 * composable lambdas on one object, so each is built once on first access and every caller reuses
 * the same instance. Values with a RowScope receiver fit button content slots, while those without
 * a receiver fit plain slots such as text field labels.
 */
package com.lanlavo.fastsale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

/**
 * Static button labels and icons shared by the compact month date picker dialog.
 */
object `ComposableSingletons$CompactMonthDatePickerDialogKt` {
    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text("\u041e\u041a")
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    internal val daysLabel: @Composable () -> Unit = {
        Text("Дни")
    }

    internal val applyDaysButtonText: @Composable RowScope.() -> Unit = {
        Text("Приложи")
    }

    internal val todayButtonText: @Composable RowScope.() -> Unit = {
        Text("Днес")
    }

    internal val dateLabel: @Composable () -> Unit = {
        Text("Дата")
    }

    /**
     * The placeholder shows a pattern of a two-digit day, a two-digit month and a four-digit year,
     * separated by dots.
     */
    internal val datePlaceholder: @Composable () -> Unit = {
        Text("ДД.ММ.ГГГГ")
    }

    /**
     * The description is what screen readers announce, because the arrow has no visible text.
     */
    internal val previousMonthIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Предишен месец")
    }

    // The back arrow turned around serves as the "next month" icon.
    internal val nextMonthIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Следващ месец",
            modifier = Modifier.rotate(180f),
        )
    }
}
