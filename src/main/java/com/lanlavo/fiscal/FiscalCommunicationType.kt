package com.lanlavo.fiscal

/** Връзка с фискалното устройство; [prefValue] е стойността в запазената настройка. */
enum class FiscalCommunicationType(val prefValue: String) {
    LAN("lan"),
    BLUETOOTH("bluetooth"),

    /** FastBridge: програма на Windows, която свързва COM порта на ФУ с мрежата. */
    BRIDGE("bridge");

    companion object {
        /** An unknown or missing value gives BLUETOOTH, the type a new device starts with. */
        fun fromPref(value: String?): FiscalCommunicationType =
            entries.firstOrNull { it.prefValue.equals(value?.trim(), ignoreCase = true) } ?: BLUETOOTH
    }
}
