/*
 * Holds prebuilt composable lambdas that draw the fixed Bulgarian labels, icons and a progress
 * spinner for the fiscal device screen and its dialogs. Each member is created once, when the
 * object is first accessed, so a caller that passes one into a slot gets the same lambda instance
 * on every recomposition. Members typed RowScope.() -> Unit fit a Button content slot, while the
 * plain () -> Unit ones fit title, text, label, placeholder or icon slots. The outer members are
 * internal vars that code in the same module can reassign, whereas the nested
 * StornoFiscalBonDialogLabels group holds public vals that cannot be replaced.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletons {
    internal var fiscalDeviceTitle: @Composable () -> Unit = { Text("Фискално устройство") }

    /**
     * The string is passed positionally as the icon's contentDescription, which accessibility
     * services read instead of the drawn arrow.
     */
    internal var backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Назад",
        )
    }

    internal var cashInOutButtonText: @Composable RowScope.() -> Unit = { Text("Служебен внос/износ") }

    internal var xReportButtonText: @Composable RowScope.() -> Unit = { Text("X отчет") }

    internal var zReportButtonText: @Composable RowScope.() -> Unit = { Text("Z отчет") }

    internal var periodicReportButtonText: @Composable RowScope.() -> Unit = { Text("Периодичен отчет") }

    internal var serviceButtonText: @Composable RowScope.() -> Unit = { Text("Сервиз") }

    internal var refreshStatusButtonText: @Composable RowScope.() -> Unit = { Text("Обнови статус") }

    /**
     * The Z report confirm and cancel labels are separate instances from the identical emergency
     * close ones below, so reassigning one pair leaves the other unchanged.
     */
    internal var zReportConfirmText: @Composable RowScope.() -> Unit = { Text("Да") }

    internal var zReportCancelText: @Composable RowScope.() -> Unit = { Text("Отказ") }

    internal var zReportDialogTitle: @Composable () -> Unit = { Text("Z отчет") }

    /**
     * The text warns that a Z report resets the device's daily turnover and asks for confirmation
     * before going ahead.
     */
    internal var zReportWarningText: @Composable () -> Unit = { Text("Z отчетът нулира дневните обороти на фискалното устройство. Продължавате ли?") }

    internal var emergencyCloseConfirmText: @Composable RowScope.() -> Unit = { Text("Да") }

    internal var emergencyCloseCancelText: @Composable RowScope.() -> Unit = { Text("Отказ") }

    internal var emergencyCloseDialogTitle: @Composable () -> Unit = { Text("Аварийно затваряне") }

    /**
     * The text warns that the open fiscal receipt will be annulled and asks for confirmation.
     */
    internal var emergencyCloseWarningText: @Composable () -> Unit = { Text("Отвореният фискален бон ще бъде анулиран. Продължавате ли?") }

    /**
     * The empty body draws nothing, yet it still meets a parameter that requires a composable
     * value.
     */
    internal var cashInOutEmptyConfirmButton: @Composable () -> Unit = {  }

    internal var cashInOutEmptyDismissButton: @Composable () -> Unit = {  }

    internal var cashInOutDialogTitle: @Composable () -> Unit = { Text("Служебен внос/износ") }

    internal var cashInOutAmountLabel: @Composable () -> Unit = { Text("Сума") }

    /**
     * maxLines = 1 keeps the label on one line in a narrow button, and any excess is cut by Text's
     * default overflow rather than wrapping.
     */
    internal var cashInButtonText: @Composable RowScope.() -> Unit = { Text(text = "Внос", maxLines = 1) }

    internal var cashOutButtonText: @Composable RowScope.() -> Unit = { Text(text = "Износ", maxLines = 1) }

    internal var cashInOutCancelText: @Composable RowScope.() -> Unit = { Text("Отказ") }

    internal var periodChoiceEmptyConfirmButton: @Composable () -> Unit = {  }

    internal var periodChoiceCancelText: @Composable RowScope.() -> Unit = { Text("Отказ") }

    internal var periodChoiceDialogTitle: @Composable () -> Unit = { Text("Периодичен отчет") }

    internal var previousMonthButtonText: @Composable RowScope.() -> Unit = { Text("Предходен месец") }

    internal var previousYearButtonText: @Composable RowScope.() -> Unit = { Text("Предходна година") }

    internal var currentMonthButtonText: @Composable RowScope.() -> Unit = { Text("Текущ месец") }

    internal var customPeriodButtonText: @Composable RowScope.() -> Unit = { Text("По избор") }

    internal var serviceDialogEmptyConfirmButton: @Composable () -> Unit = {  }

    internal var serviceDialogCancelText: @Composable RowScope.() -> Unit = { Text("Отказ") }

    internal var serviceDialogTitle: @Composable () -> Unit = { Text("Сервиз") }

    internal var duplicateButtonText: @Composable RowScope.() -> Unit = { Text("Дубликат") }

    internal var syncDateTimeButtonText: @Composable RowScope.() -> Unit = { Text("Сверяване на дата и час") }

    internal var diagnosticsButtonText: @Composable RowScope.() -> Unit = { Text("Диагностика") }

    internal var emergencyCloseButtonText: @Composable RowScope.() -> Unit = { Text("Аварийно затваряне на бон") }

    internal var customPeriodPrintText: @Composable RowScope.() -> Unit = { Text("Печат") }

    internal var customPeriodCancelText: @Composable RowScope.() -> Unit = { Text("Отказ") }

    internal var customPeriodDialogTitle: @Composable () -> Unit = { Text("Период по избор") }

    /**
     * The icon is fixed at 18 dp, and the description string replaces it for accessibility
     * services.
     */
    internal var calendarIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.DateRange, contentDescription = "Календар",
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Shows the day.month.year input pattern as a hint while the date field is empty.
     */
    internal var datePlaceholder: @Composable () -> Unit = { Text("ДД.ММ.ГГГГ") }

    /**
     * Unlike the outer members, these are public vals, so they are visible outside the module and
     * cannot be reassigned.
     */
    object StornoFiscalBonDialogLabels {
        val dateTimeFormatLabel: @Composable () -> Unit = { Text("ДД.ММ.ГГГГ ЧЧ:ММ") }

        val dateTimeLabel: @Composable () -> Unit = { Text("Дата и час на бележката") }

        val fiscalDeviceNumberLabel: @Composable () -> Unit = { Text("Номер на ФУ") }

        val fiscalMemoryNumberLabel: @Composable () -> Unit = { Text("Номер на фиск. памет") }

        /**
         * The label only states the four-digit length. Nothing here checks what the user types.
         */
        val operatorCodeLabel: @Composable () -> Unit = { Text("Код на оператор (4 цифри от УНП)") }

        val receiptNumberLabel: @Composable () -> Unit = { Text("Номер на касовата бележка (глобален № от бона)") }

        /**
         * As with the operator code, the seven-digit length is only stated in the text and is not
         * enforced.
         */
        val saleNumberLabel: @Composable () -> Unit = { Text("Номер на продажбата (7 цифри от УНП)") }

        // Shown while the fiscal device is being read.
        val readFromFiscalLabel: @Composable () -> Unit = { Text("Четене от ФУ…") }

        /**
         * No progress value is passed, so the spinner runs indeterminately. The 12 dp end padding
         * leaves a gap before the content that follows it in the same row.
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

        /**
         * It shows the same text as the outer cancel labels but is a separate val, so it stays
         * fixed even if those vars are reassigned.
         */
        val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Отказ") }

        val confirmButtonText: @Composable RowScope.() -> Unit = { Text("Потвърди") }

        val stornoReasonLabel: @Composable () -> Unit = { Text("Причина за сторното") }
    }
}
