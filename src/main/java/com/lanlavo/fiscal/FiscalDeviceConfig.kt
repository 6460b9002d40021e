package com.lanlavo.fiscal

/**
 * Настройка на едно фискално устройство. [address] е IP:порт (LAN) или MAC адрес (Bluetooth);
 * при FastBridge важат [bridgeHost], [bridgeComPort] и [bridgeBaudRate].
 */
data class FiscalDeviceConfig(
    val brand: FiscalBrand,
    val modelId: String,
    val communicationType: FiscalCommunicationType,
    val address: String,
    val displayName: String = "",
    val operatorNumber: String = "1",
    val operatorPassword: String = "0000",
    val paperWidthMm: Int = 56,
    val bridgeHost: String = "",
    val bridgeComPort: String = "",
    val bridgeBaudRate: Int = 115_200,
) {
    val model: FiscalDeviceModel?
        get() = FiscalDeviceCatalog.modelById(modelId)?.takeIf { it.brand == brand }

    /** The fields of the chosen connection are filled in. */
    val isConfigured: Boolean
        get() = when (communicationType) {
            FiscalCommunicationType.BRIDGE -> bridgeHost.isNotBlank() && bridgeComPort.isNotBlank()
            else -> address.isNotBlank()
        }

    fun summaryLine(): String {
        val device = model?.displayName ?: brand.displayName
        val link = when (communicationType) {
            FiscalCommunicationType.LAN -> "LAN ${address.trim()}"
            FiscalCommunicationType.BLUETOOTH -> "Bluetooth ${displayName.ifBlank { address }.trim()}"
            FiscalCommunicationType.BRIDGE -> "FastBridge ${bridgeHost.trim()} $bridgeComPort"
        }
        return "$device · $link"
    }
}
