/*
 * Asks for a Datecs protocol mode check on the selected printer's type and address, and returns
 * the setup result as is.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context

internal suspend fun verifyDatecsMode(
    context: Context,
    sel: PrinterEntry
): com.lanlavo.fastsale.util.SettingsDiagnostics.PrinterSetupResult =
    com.lanlavo.fastsale.util.SettingsDiagnostics.verifyDatecsProtocolMode(
        context,
        sel.type,
        sel.address
    )
