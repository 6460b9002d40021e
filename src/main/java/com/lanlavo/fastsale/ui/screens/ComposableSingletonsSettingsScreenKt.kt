/*
 * Holds one composable lambda per piece of fixed UI content, and each lambda emits exactly one
 * Material3 `Text` or `Icon` with a constant string. Because every lambda is a `val` of an
 * `object`, it is created once and every read returns the same instance. Lambdas typed
 * `RowScope.() -> Unit` fit row-scoped slots such as button content, and the plain `() -> Unit`
 * ones fit label, placeholder, title and icon slots. They share no state and need no call order,
 * but each must be invoked inside a composition.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

// Shared composable lambdas (labels, icons and button contents) used by the settings screen.
object ComposableSingletonsSettingsScreenKt {
    /**
     * `maxLines = 1` keeps the label on a single line even when its field is narrow.
     */
    internal val codePageLabel: @Composable () -> Unit = {
        Text("CodePage", maxLines = 1)
    }

    internal val codePageRangeHint: @Composable () -> Unit = {
        Text("0\u2013255")
    }

    internal val transferObjectLabel: @Composable () -> Unit = {
        Text("Обект за заявка")
    }

    /**
     * This has the same text as the partner placeholder, but it is a separate instance, so either
     * can change on its own.
     */
    internal val transferObjectPlaceholder: @Composable () -> Unit = {
        Text("Не е избран")
    }

    /**
     * The content description gives accessibility services a spoken label, because the icon has no
     * text beside it.
     */
    internal val searchObjectIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = "Търси обект")
    }

    internal val transferPartnerLabel: @Composable () -> Unit = {
        Text("Партньор за заявка")
    }

    internal val transferPartnerPlaceholder: @Composable () -> Unit = {
        Text("Не е избран")
    }

    internal val searchPartnerIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = "Търси партньор")
    }

    /**
     * The `RowScope` receiver lets this lambda be passed where a row-scoped content slot is
     * expected, even though the body uses nothing from the scope.
     */
    internal val searchPickCloseText: @Composable RowScope.() -> Unit = {
        Text("Затвори")
    }

    internal val transferObjectPickTitle: @Composable () -> Unit = {
        Text("Обект за заявка за трансфер")
    }

    internal val searchObjectLabel: @Composable () -> Unit = {
        Text("Търси обект")
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    internal val searchLeadingIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    internal val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, contentDescription = null)
    }

    internal val settingsTitle: @Composable () -> Unit = {
        Text("Настройки")
    }

    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts, so "back" still points
     * toward the start edge.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }

    internal val managerIpLabel: @Composable () -> Unit = {
        Text("Manager IP адрес")
    }

    internal val managerPortLabel: @Composable () -> Unit = {
        Text("Manager порт")
    }

    internal val scanManagerQrText: @Composable RowScope.() -> Unit = {
        Text("Сканирай QR от Мениджъра")
    }

    internal val saveAddressText: @Composable RowScope.() -> Unit = {
        Text("Запази")
    }

    /**
     * Together, `maxLines = 1` and `Ellipsis` cut over-long text with a trailing ellipsis instead
     * of wrapping it inside the button.
     */
    internal val addButtonText: @Composable RowScope.() -> Unit = {
        Text("Добави", overflow = TextOverflow.Ellipsis, maxLines = 1)
    }

    internal val deletePrinterText: @Composable RowScope.() -> Unit = {
        Text("Изтрий", overflow = TextOverflow.Ellipsis, maxLines = 1)
    }

    internal val codePageSaveText: @Composable RowScope.() -> Unit = {
        Text("Запази")
    }

    internal val codePageCancelText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    /**
     * The title asks which letter shows readable Cyrillic.
     */
    internal val codePagePickTitle: @Composable () -> Unit = {
        Text("Коя буква е с четима кирилица?")
    }

    internal val pickBluetoothDeviceText: @Composable RowScope.() -> Unit = {
        Text("Избери Bluetooth устройство")
    }

    internal val addPrinterConfirmText: @Composable RowScope.() -> Unit = {
        Text("Добави")
    }

    internal val addPrinterCancelText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    internal val addPrinterTitle: @Composable () -> Unit = {
        Text("Добавяне на принтер")
    }

    internal val bluetoothChipLabel: @Composable () -> Unit = {
        Text("Bluetooth")
    }

    internal val lanChipLabel: @Composable () -> Unit = {
        Text("LAN")
    }

    /**
     * This is separate from the scanner permission text at the `scannerBluetoothPermissionText`
     * field, although both show the same words.
     */
    internal val printerBluetoothPermissionText: @Composable RowScope.() -> Unit = {
        Text("Разреши Bluetooth")
    }

    internal val printerNameLabel: @Composable () -> Unit = {
        Text("Име")
    }

    internal val printerAddressLabel: @Composable () -> Unit = {
        Text("IP:Порт")
    }

    internal val devicePickerCloseText: @Composable RowScope.() -> Unit = {
        Text("Затвори")
    }

    internal val bluetoothScannerTitle: @Composable () -> Unit = {
        Text("Bluetooth скенер")
    }

    internal val scannerBluetoothPermissionText: @Composable RowScope.() -> Unit = {
        Text("Разреши Bluetooth")
    }

    internal val numberingWarningContinueText: @Composable RowScope.() -> Unit = {
        Text("Продължи")
    }

    internal val numberingWarningCancelText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    internal val numberingWarningTitle: @Composable () -> Unit = {
        Text("Внимание")
    }

    internal val numberingWarningText: @Composable () -> Unit = {
        Text(
            "Номерацията по обекти не е включена! Възможни са конфликти с номерата на документите! Препоръчваме включването \u045d, за безпроблемна работа!"
        )
    }

    /**
     * There is only a cancel text for this dialog here, so any confirm content has to come from
     * elsewhere.
     */
    internal val syncNeededCancelText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    internal val syncNeededTitle: @Composable () -> Unit = {
        Text("Необходима е синхронизация")
    }

    internal val unsyncedCancelText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    /**
     * The title pairs with `unsyncedCancelText` above, in the same way that `syncNeededTitle`
     * pairs with its own cancel text.
     */
    internal val unsyncedOperationsTitle: @Composable () -> Unit = {
        Text("Несинхронизирани операции")
    }
}
