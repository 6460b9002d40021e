/*
 * Lists the settings page sections, each with its displayed title.
 */
package com.lanlavo.fastsale.ui.screens

internal enum class SettingsSection(val title: String) {
    Api("Връзка"),
    Printers("Принтери"),
    Scanners("Скенери"),
    Operations("Операции"),
}
