/*
 * Holds one shared icon lambda each for a quantity keypad's backspace and done keys. Both have
 * RowScope receivers, so they fit button content slots.
 */
package com.lanlavo.fastsale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$QtyExpressionKeypadKt` {
    /**
     * The auto-mirrored icon flips in right-to-left layouts, and at 18 dp it stays smaller than
     * the 22 dp done icon.
     */
    internal val backspaceIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Backspace,
            contentDescription = "Изтрий",
            modifier = Modifier.size(18.dp),
        )
    }

    internal val doneIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = "Готово",
            modifier = Modifier.size(22.dp),
        )
    }
}
