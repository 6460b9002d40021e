/*
 * Fetches the manager database name via SettingsDiagnostics, using the parsed result's IP and
 * port.
 */
package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.util.ManagerQrParser
import com.lanlavo.fastsale.util.SettingsDiagnostics

internal suspend fun fetchManagerDbName(parsed: ManagerQrParser.Result): String =
    SettingsDiagnostics.fetchManagerDatabaseName(parsed.managerIp, parsed.managerPort)
