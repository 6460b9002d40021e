package com.lanlavo.fiscal

/**
 * Марки фискални устройства в настройките. Само марка с драйвер е [integrationReady]; останалите
 * се показват като „(скоро)“ и не могат да се изберат.
 */
enum class FiscalBrand(val displayName: String, val integrationReady: Boolean) {
    DAISY("Daisy", true),
    DATECS("Datecs", false),
    ELTRADE("Eltrade", false),
    TREMOL("Tremol", false),
}
