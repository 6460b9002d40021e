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

/**
 * Every member is a fixed composable slot created once, so screens can pass the same lambda
 * instance instead of building a new one. Members are internal var, so code in this module can
 * replace one, and every screen that reads it afterwards shows the replacement.
 */
object ComposableSingletons {
    internal var lambda407643297: @Composable () -> Unit = { Text("Фискално устройство") }

    /**
     * "Назад" is the content description that accessibility services read aloud. The auto-mirrored
     * arrow flips direction in right-to-left layouts.
     */
    internal var lambda997666113: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Назад",
        )
    }

    internal var lambdaNeg493088390: @Composable RowScope.() -> Unit = { Text("Служебен внос/износ") }

    internal var lambdaNeg20420258: @Composable RowScope.() -> Unit = { Text("X отчет") }

    internal var lambdaNeg1266596459: @Composable RowScope.() -> Unit = { Text("Z отчет") }

    internal var lambdaNeg1131403791: @Composable RowScope.() -> Unit = { Text("Периодичен отчет") }

    internal var lambdaNeg483176334: @Composable RowScope.() -> Unit = { Text("Сервиз") }

    internal var lambda300727194: @Composable RowScope.() -> Unit = { Text("Обнови статус") }

    internal var lambda1688726804: @Composable RowScope.() -> Unit = { Text("Да") }

    internal var lambdaNeg1938858602: @Composable RowScope.() -> Unit = { Text("Отказ") }

    internal var lambdaNeg24083621: @Composable () -> Unit = { Text("Z отчет") }

    /**
     * This warning states that a Z report zeroes the device's daily turnover, so it must stay on
     * the confirmation shown before one is run.
     */
    internal var lambdaNeg1837876324: @Composable () -> Unit = { Text("Z отчетът нулира дневните обороти на фискалното устройство. Продължавате ли?") }

    internal var lambdaNeg1255920240: @Composable RowScope.() -> Unit = { Text("Да") }

    internal var lambdaNeg588538350: @Composable RowScope.() -> Unit = { Text("Отказ") }

    internal var lambda1326236631: @Composable () -> Unit = { Text("Аварийно затваряне") }

    /**
     * This warning states that the open fiscal receipt is cancelled by an emergency close.
     */
    internal var lambdaNeg487556072: @Composable () -> Unit = { Text("Отвореният фискален бон ще бъде анулиран. Продължавате ли?") }

    /**
     * An empty lambda draws nothing, so a slot given this stays blank but is never null.
     */
    internal var lambdaNeg889075860: @Composable () -> Unit = {  }

    internal var lambdaNeg550788310: @Composable () -> Unit = {  }

    internal var lambdaNeg212500760: @Composable () -> Unit = { Text("Служебен внос/износ") }

    internal var lambdaNeg385051593: @Composable () -> Unit = { Text("Сума") }

    /**
     * maxLines = 1 stops the label wrapping when its row is narrow.
     */
    internal var lambda1070895515: @Composable RowScope.() -> Unit = { Text(text = "Внос", maxLines = 1) }

    internal var lambda1500981252: @Composable RowScope.() -> Unit = { Text(text = "Износ", maxLines = 1) }

    internal var lambdaNeg1888793121: @Composable RowScope.() -> Unit = { Text("Отказ") }

    internal var lambda1711664310: @Composable () -> Unit = {  }

    internal var lambda6289653: @Composable RowScope.() -> Unit = { Text("Отказ") }

    internal var lambdaNeg1103787590: @Composable () -> Unit = { Text("Периодичен отчет") }

    internal var lambdaNeg94481725: @Composable RowScope.() -> Unit = { Text("Предходен месец") }

    internal var lambda127434362: @Composable RowScope.() -> Unit = { Text("Предходна година") }

    internal var lambda185416635: @Composable RowScope.() -> Unit = { Text("Текущ месец") }

    internal var lambda243398908: @Composable RowScope.() -> Unit = { Text("По избор") }

    internal var lambdaNeg1562087871: @Composable () -> Unit = {  }

    internal var lambdaNeg2022345054: @Composable RowScope.() -> Unit = { Text("Отказ") }

    internal var lambdaNeg421544259: @Composable () -> Unit = { Text("Сервиз") }

    internal var lambdaNeg526535660: @Composable RowScope.() -> Unit = { Text("Дубликат") }

    internal var lambda187093501: @Composable RowScope.() -> Unit = { Text("Сверяване на дата и час") }

    internal var lambda437194780: @Composable RowScope.() -> Unit = { Text("Диагностика") }

    internal var lambda687296059: @Composable RowScope.() -> Unit = { Text("Аварийно затваряне на бон") }

    internal var lambdaNeg386942111: @Composable RowScope.() -> Unit = { Text("Печат") }

    internal var lambdaNeg317294237: @Composable RowScope.() -> Unit = { Text("Отказ") }

    internal var lambda596787432: @Composable () -> Unit = { Text("Период по избор") }

    /**
     * The icon is sized to 18.dp and carries its own content description for accessibility.
     */
    internal var lambda525927575: @Composable () -> Unit = {
        Icon(
            Icons.Default.DateRange, contentDescription = "Календар",
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * This placeholder shows the expected date pattern: day, month and a four-digit year.
     */
    internal var lambda1243186710: @Composable () -> Unit = { Text("ДД.ММ.ГГГГ") }

    /**
     * Each content lambda is created once as a val of this object, so every recomposition passes
     * the same instance.
     */
    object StornoFiscalBonDialogLabels {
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
