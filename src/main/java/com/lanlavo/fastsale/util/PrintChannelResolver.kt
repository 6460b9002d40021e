package com.lanlavo.fastsale.util

import android.content.Context

/** Кой канал може да отпечата документ от даден вид (ключ `print_on_save_<вид>`). */
object PrintChannelResolver {

    /** A thermal printer is saved and its print-on-save switch for [key] is on. */
    fun canPrintThermal(context: Context, key: String): Boolean =
        PrintOnSaveChannels.isThermalPrintConfigured(context) &&
            PrintOnSaveChannels.isThermalPrintOnSaveToggleEnabled(context, key)

    /** As [canPrintThermal] for the fiscal device, and the payment allows a fiscal bon. */
    fun canPrintFiscal(context: Context, key: String, paymentMethod: Int, paymentTypeName: String?): Boolean =
        isFiscalEnabled(context, key) &&
            !FiscalPrintPaymentRules.blocksFiscalBonPrint(paymentMethod, paymentTypeName)

    /**
     * The channel to use when the caller has not chosen one: the thermal printer when it can
     * print [key], else the fiscal device, else null (nothing can print).
     */
    fun resolveAuto(context: Context, key: String): PrintChannel? = when {
        canPrintThermal(context, key) -> PrintChannel.THERMAL
        isFiscalEnabled(context, key) -> PrintChannel.FISCAL
        else -> null
    }

    private fun isFiscalEnabled(context: Context, key: String): Boolean =
        PrintOnSaveChannels.isFiscalDeviceConfigured(context) &&
            PrintOnSaveChannels.isFiscalPrintOnSaveToggleEnabled(context, key)
}
