package com.lanlavo.fastsale.util

import android.content.Context
import com.google.gson.JsonParser

/**
 * Превключвателите „печат след Запис“ по вид документ: ключът `print_on_save_<вид>` за принтера и
 * `fiscal_print_on_save_<вид>` за фискалното устройство (в [AppUserPreferences]).
 */
object PrintOnSaveChannels {
    private const val FISCAL_PREFIX = "fiscal_"
    private const val KEY_SAVED_PRINTERS = "saved_printers_json"

    /** (key, label) of every document kind with a print-on-save switch, in the order shown. */
    val operationPrintItems: List<Pair<String, String>> = listOf(
        "print_on_save_sale" to "Продажба",
        "print_on_save_delivery" to "Доставка",
        "print_on_save_transfer" to "Трансфер",
        "print_on_save_revision" to "Ревизия",
        "print_on_save_transfer_request" to "Заявка за трансфер",
        "print_on_save_storno_credit" to "Сторно/КИ",
        "print_on_save_settlement" to "Разплащане",
        "print_on_save_invoicing" to "Фактуриране",
    )

    /** Kinds the fiscal device can print: sales (bon), storno/credit, settlements and invoices. */
    private val fiscalKeys = setOf(
        "print_on_save_sale",
        "print_on_save_storno_credit",
        "print_on_save_settlement",
        "print_on_save_invoicing",
    )

    fun supportsFiscalPrint(key: String): Boolean = key in fiscalKeys

    /** At least one thermal printer is saved in the settings. */
    fun isThermalPrintConfigured(context: Context): Boolean {
        val raw = AppUserPreferences.prefs(context).getString(KEY_SAVED_PRINTERS, null)?.trim().orEmpty()
        if (raw.isEmpty()) return false
        return runCatching { JsonParser.parseString(raw).asJsonArray.size() > 0 }.getOrDefault(false)
    }

    fun isFiscalDeviceConfigured(context: Context): Boolean = FiscalDevicePreferences.isConfigured(context)

    fun isThermalPrintOnSaveToggleEnabled(context: Context, key: String): Boolean =
        AppUserPreferences.prefs(context).getBoolean(key, false)

    fun isFiscalPrintOnSaveToggleEnabled(context: Context, key: String): Boolean =
        supportsFiscalPrint(key) && AppUserPreferences.prefs(context).getBoolean(FISCAL_PREFIX + key, false)

    fun setThermalPrintOnSave(context: Context, key: String, enabled: Boolean) {
        AppUserPreferences.putBoolean(context, key, enabled)
    }

    fun setFiscalPrintOnSave(context: Context, key: String, enabled: Boolean) {
        AppUserPreferences.putBoolean(context, FISCAL_PREFIX + key, enabled)
    }

    /** Drops stored fiscal switches of kinds the fiscal device cannot print. */
    fun clearIneligibleFiscalPrefs(context: Context) {
        val prefs = AppUserPreferences.prefs(context)
        val stale = prefs.all.keys.filter {
            it.startsWith(FISCAL_PREFIX + "print_on_save_") && !supportsFiscalPrint(it.removePrefix(FISCAL_PREFIX))
        }
        if (stale.isEmpty()) return
        val editor = prefs.edit()
        stale.forEach { editor.remove(it) }
        editor.commit()
    }
}
