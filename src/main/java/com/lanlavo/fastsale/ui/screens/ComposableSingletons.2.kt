package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable content lambdas (labels, button texts and the progress spinner)
 * used by the storno fiscal receipt dialog.
 */
internal object ComposableSingletons {
    /**
     * Each content lambda is created once as a val of this object, so every recomposition passes
     * the same instance.
     */
    object StornoFiscalBonDialogKt {
        /**
         * The text spells out the expected entry pattern: day.month.year hour:minute.
         */
        val dateTimeFormatLabel: @Composable () -> Unit = { Text("ДД.ММ.ГГГГ ЧЧ:ММ") }

        val dateTimeLabel: @Composable () -> Unit = { Text("Дата и час на бележката") }

        val fiscalDeviceNumberLabel: @Composable () -> Unit = { Text("Номер на ФУ") }

        val fiscalMemoryNumberLabel: @Composable () -> Unit = { Text("Номер на фиск. памет") }

        val operatorCodeLabel: @Composable () -> Unit = { Text("Код на оператор (4 цифри от УНП)") }

        val receiptNumberLabel: @Composable () -> Unit = { Text("Номер на касовата бележка (глобален № от бона)") }

        val saleNumberLabel: @Composable () -> Unit = { Text("Номер на продажбата (7 цифри от УНП)") }

        // Shown while the fiscal device is being read.
        val readFromFiscalLabel: @Composable () -> Unit = { Text("Четене от ФУ…") }

        /**
         * The 12dp end padding separates the spinner from whatever follows it in the same row.
         */
        val progressIndicator: @Composable () -> Unit = {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(end = 12.dp)
                    .size(20.dp),
                strokeWidth = 2.dp
            )
        }

        // Button contents.
        val updateFiscalNumberButtonText: @Composable RowScope.() -> Unit = { Text("Обнови номера на ФУ от устройството") }

        val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Отказ") }

        val confirmButtonText: @Composable RowScope.() -> Unit = { Text("Потвърди") }

        val stornoReasonLabel: @Composable () -> Unit = { Text("Причина за сторното") }
    }
}
