/*
 * Holds fixed composable lambdas with the texts and back icon used by the offline sync screen. The
 * three RowScope lambdas can only be placed where a Row scope is given, such as a button's content
 * slot. The others take no receiver. Each is built once with the object and holds no state.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static composable pieces shared by the offline sync screen.
internal object `ComposableSingletons$OfflineSyncScreenKt` {

    /**
     * RowScope receiver ties this label to slots that provide Row content.
     */
    internal val `lambda$69930513`: @Composable RowScope.() -> Unit = {
        Text(
            text = "По-късно"
        )
    }

    internal val `lambda$_1040146730`: @Composable () -> Unit = {
        Text(
            text = "Налична е нова версия"
        )
    }

    internal val `lambda$378789222`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Да, синхронизирай"
        )
    }

    internal val `lambda$445141173`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Не сега"
        )
    }

    internal val `lambda$_1935051142`: @Composable () -> Unit = {
        Text(
            text = "Пълна синхронизация"
        )
    }

    /**
     * Text wraps by default, so this long message spans several lines instead of being cut off.
     */
    internal val `lambda$546123451`: @Composable () -> Unit = {
        Text(
            text = "Приложението е актуализирано. Искате ли да направите пълна синхронизация с Мениджъра преди следващия офлайн период?"
        )
    }

    internal val `lambda$_1503324224`: @Composable () -> Unit = {
        Text(
            text = "Синхронизация"
        )
    }

    /**
     * AutoMirrored flips the arrow in right-to-left layouts.
     */
    internal val `lambda$_913301408`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }
}
