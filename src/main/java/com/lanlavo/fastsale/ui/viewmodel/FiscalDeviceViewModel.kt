/*
 * Runs the fiscal operations screen, exposing the saved device settings, the last read status, a
 * busy flag and a message for the user as state flows. Every command goes through one helper,
 * which reloads the settings, connects, runs the command, reads the status and always disconnects.
 * The busy flag lets only one command run at a time. Amount and date inputs are checked before any
 * connection is made.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanlavo.fastsale.util.FiscalDevicePreferences
import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.fiscal.FiscalDeviceDriver
import com.lanlavo.fiscal.FiscalDeviceStatus
import com.lanlavo.fiscal.FiscalErrorMessages
import com.lanlavo.fiscal.FiscalPeriodReportRequest
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Екранът „Фискални операции“: отчети, каса, сервиз и статус на настроеното ФУ. */
class FiscalDeviceViewModel(application: Application) : AndroidViewModel(application) {

    private val service = FiscalDeviceService()

    /**
     * Loaded once here, then reloaded before every command so that changed settings are picked up.
     */
    private val _config = MutableStateFlow(FiscalDevicePreferences.load(application))
    val config: StateFlow<FiscalDeviceConfig?> = _config.asStateFlow()

    private val _status = MutableStateFlow<FiscalDeviceStatus?>(null)
    val status: StateFlow<FiscalDeviceStatus?> = _status.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    fun clearMessage() {
        _message.value = null
    }

    /** Една операция наведнъж: свързване, командата, статус, затваряне на сесията. */
    private fun runOnDevice(done: String, op: suspend (FiscalDeviceDriver) -> Result<Unit>) {
        // A command issued while another runs is dropped silently, without a message.
        if (_busy.value) return
        val cfg = FiscalDevicePreferences.load(getApplication())
        _config.value = cfg
        if (cfg == null) {
            _message.value = "Няма настроено фискално устройство."
            return
        }
        // Set before the coroutine starts, so a second call in the same frame is already rejected.
        _busy.value = true
        viewModelScope.launch {
            try {
                // Connecting, the command itself and a failed Result all end in the same failure
                // value, which is turned into a user message below.
                val result = runCatching { op(service.bindConfig(cfg)).getOrThrow() }
                // Status is read even after a failed command; if that read throws or yields
                // nothing, the previous status stays.
                _status.value = runCatching { service.status() }.getOrNull() ?: _status.value
                _message.value = result.fold({ done }, { FiscalErrorMessages.userMessage(it) })
            } finally {
                // Disconnect errors are ignored, so the busy flag is always cleared.
                runCatching { service.disconnect() }
                _busy.value = false
            }
        }
    }

    /**
     * The command does nothing, so only connecting and reading the status take place.
     */
    fun refreshStatus() = runOnDevice("Статусът е прочетен.") { Result.success(Unit) }

    fun printXReport() = runOnDevice("X отчетът е отпечатан.") { it.printXReport() }

    fun printZReport() = runOnDevice("Z отчетът е отпечатан.") { it.printZReport() }

    fun printPeriodReport(from: LocalDate, to: LocalDate) {
        // A single-day period, with from equal to to, is allowed.
        if (to.isBefore(from)) {
            _message.value = "Крайната дата е преди началната."
            return
        }
        runOnDevice("Отчетът за периода е отпечатан.") { it.printPeriodReport(FiscalPeriodReportRequest(from, to)) }
    }

    fun syncDateTime() = runOnDevice("Датата и часът са сверени.") { it.syncDateTime() }

    fun printDuplicate() = runOnDevice("Дубликатът е отпечатан.") { it.printDuplicate() }

    fun printDiagnostic() = runOnDevice("Диагностиката е отпечатана.") { it.printDiagnostic() }

    fun emergencyCancelOpenReceipt() =
        runOnDevice("Отвореният бон е анулиран.") { it.emergencyCancelOpenReceipt() }

    /** Сума от полето: запетая или точка за десетичен знак, положителна. */
    private fun parseAmount(text: String): BigDecimal? =
        text.trim().replace(',', '.').toBigDecimalOrNull()
            ?.takeIf { it.signum() > 0 }
            ?.setScale(2, RoundingMode.HALF_UP)

    /**
     * The amount must be positive and is rounded half up to two decimals; for example, "12,5"
     * becomes 12.50, "1.005" becomes 1.01, and "0" or "-3" are rejected.
     */
    fun cashIn(amountText: String) {
        val amount = parseAmount(amountText) ?: run {
            _message.value = "Въведете валидна сума."
            return
        }
        // The device clock is set first; only the cash-in result decides the message.
        runOnDevice("Внесени в каса: ${amount.toPlainString()} лв.") { d ->
            d.syncDateTime()
            d.cashIn(amount)
        }
    }

    fun cashOut(amountText: String) {
        val amount = parseAmount(amountText) ?: run {
            _message.value = "Въведете валидна сума."
            return
        }
        // The device clock is set first; only the cash-out result decides the message.
        runOnDevice("Изведени от каса: ${amount.toPlainString()} лв.") { d ->
            d.syncDateTime()
            d.cashOut(amount)
        }
    }
}
