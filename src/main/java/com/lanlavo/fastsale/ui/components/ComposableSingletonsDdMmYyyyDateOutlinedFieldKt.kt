/*
 * Keeps one shared instance each of a date-picker trigger icon and the OK and cancel button labels
 * for a day.month.year date field. Each is created once, when the object is first used.
 */
package com.lanlavo.fastsale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$DdMmYyyyDateOutlinedFieldKt` {
    /**
     * The icon is fixed at 18 dp, and its description names the action for accessibility.
     */
    internal val pickDateIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DateRange,
            contentDescription = "Избор на дата",
            modifier = Modifier.size(18.dp),
        )
    }

    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }
}
