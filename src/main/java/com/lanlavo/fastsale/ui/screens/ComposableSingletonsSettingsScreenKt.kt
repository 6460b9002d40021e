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
     * Each lambda captures no state, so one shared instance serves every use and every
     * recomposition. maxLines = 1 keeps this label from wrapping inside a narrow field.
     */
    internal val `lambda$_1023957988`: @Composable () -> Unit = {
        Text("CodePage", maxLines = 1)
    }

    /**
     * Hint for the accepted code-page range, 0 to 255 inclusive, which is exactly the values of
     * one unsigned byte.
     */
    internal val `lambda$801677789`: @Composable () -> Unit = {
        Text("0\u2013255")
    }

    internal val `lambda$_1326342588`: @Composable () -> Unit = {
        Text("Обект за заявка")
    }

    internal val `lambda$_273305821`: @Composable () -> Unit = {
        Text("Не е избран")
    }

    /**
     * This description is what accessibility services read for the icon, since it carries no
     * visible text.
     */
    internal val `lambda$1946495619`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = "Търси обект")
    }

    internal val `lambda$_1937870533`: @Composable () -> Unit = {
        Text("Партньор за заявка")
    }

    internal val `lambda$713147994`: @Composable () -> Unit = {
        Text("Не е избран")
    }

    internal val `lambda$_656414278`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = "Търси партньор")
    }

    /**
     * The RowScope receiver matches a button's content slot, so these lambdas go straight into a
     * Button or TextButton. The plain () -> Unit ones fit label, title and icon slots.
     */
    internal val `lambda$1052912758`: @Composable RowScope.() -> Unit = {
        Text("Затвори")
    }

    internal val `lambda$1923648847`: @Composable () -> Unit = {
        Text("Обект за заявка за трансфер")
    }

    internal val `lambda$1173663838`: @Composable () -> Unit = {
        Text("Търси обект")
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services do not
     * announce it.
     */
    internal val `lambda$2069895008`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    internal val `lambda$_710944358`: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, contentDescription = null)
    }

    internal val `lambda$_1264460715`: @Composable () -> Unit = {
        Text("Настройки")
    }

    internal val `lambda$_622353163`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }

    internal val `lambda$965445742`: @Composable () -> Unit = {
        Text("Manager IP адрес")
    }

    internal val `lambda$_1059437979`: @Composable () -> Unit = {
        Text("Manager порт")
    }

    internal val `lambda$_759444538`: @Composable RowScope.() -> Unit = {
        Text("Сканирай QR от Мениджъра")
    }

    internal val `lambda$_1855650520`: @Composable RowScope.() -> Unit = {
        Text("Запази")
    }

    /**
     * One line with an ellipsis lets the label be cut short in a narrow row instead of wrapping
     * and making the button taller.
     */
    internal val `lambda$_315846575`: @Composable RowScope.() -> Unit = {
        Text("Добави", overflow = TextOverflow.Ellipsis, maxLines = 1)
    }

    internal val `lambda$842391635`: @Composable RowScope.() -> Unit = {
        Text("Изтрий", overflow = TextOverflow.Ellipsis, maxLines = 1)
    }

    internal val `lambda$_2082187725`: @Composable RowScope.() -> Unit = {
        Text("Запази")
    }

    internal val `lambda$_68825231`: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    internal val `lambda$82043404`: @Composable () -> Unit = {
        Text("Коя буква е с четима кирилица?")
    }

    internal val `lambda$_1314079767`: @Composable RowScope.() -> Unit = {
        Text("Избери Bluetooth устройство")
    }

    internal val `lambda$_1396651041`: @Composable RowScope.() -> Unit = {
        Text("Добави")
    }

    internal val `lambda$_869256991`: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    internal val `lambda$1288002022`: @Composable () -> Unit = {
        Text("Добавяне на принтер")
    }

    internal val `lambda$_55316620`: @Composable () -> Unit = {
        Text("Bluetooth")
    }

    internal val `lambda$_1019795093`: @Composable () -> Unit = {
        Text("LAN")
    }

    internal val `lambda$_530223648`: @Composable RowScope.() -> Unit = {
        Text("Разреши Bluetooth")
    }

    internal val `lambda$_1048065381`: @Composable () -> Unit = {
        Text("Име")
    }

    internal val `lambda$1563957266`: @Composable () -> Unit = {
        Text("IP:Порт")
    }

    internal val `lambda$_591634744`: @Composable RowScope.() -> Unit = {
        Text("Затвори")
    }

    internal val `lambda$_1915386097`: @Composable () -> Unit = {
        Text("Bluetooth скенер")
    }

    internal val `lambda$1056118803`: @Composable RowScope.() -> Unit = {
        Text("Разреши Bluetooth")
    }

    internal val `lambda$_413300710`: @Composable RowScope.() -> Unit = {
        Text("Продължи")
    }

    internal val `lambda$_1233683095`: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    internal val `lambda$1717991726`: @Composable () -> Unit = {
        Text("Внимание")
    }

    /**
     * No maxLines is set, so the full warning wraps over as many lines as it needs.
     */
    internal val `lambda$1727762287`: @Composable () -> Unit = {
        Text(
            "Номерацията по обекти не е включена! Възможни са конфликти с номерата на документите! Препоръчваме включването \u045d, за безпроблемна работа!"
        )
    }

    internal val `lambda$_1895272568`: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    internal val `lambda$1056402253`: @Composable () -> Unit = {
        Text("Необходима е синхронизация")
    }

    internal val `lambda$1738105255`: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    internal val `lambda$394812780`: @Composable () -> Unit = {
        Text("Несинхронизирани операции")
    }
}
