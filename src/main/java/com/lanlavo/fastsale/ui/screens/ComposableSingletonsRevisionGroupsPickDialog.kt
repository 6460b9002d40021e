package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Статические composable-лямбды диалога выбора групп ревизии, создаются один раз
 * и переиспользуются при каждой рекомпозиции.
 */
@Suppress("ObjectPropertyNaming", "ktlint:standard:property-naming")
internal object ComposableSingletonsRevisionGroupsPickDialog {
    /**
     * Both button texts take RowScope so they plug straight into Material3 button content slots.
     */
    val `confirmButtonText`: @Composable RowScope.() -> Unit = @Composable {
        Text("Зареди")
    }

    val `dismissButtonText`: @Composable RowScope.() -> Unit = @Composable {
        Text("Отказ")
    }

    val `groupsPickTitle`: @Composable () -> Unit = @Composable {
        Text("Зареди от групи")
    }
}
