package com.lanlavo.fiscal

/**
 * FastBridge is a program on a Windows PC that opens the fiscal device's COM port and relays its
 * bytes over TCP ([FiscalCommunicationType.BRIDGE]). These are its defaults and the form in which
 * its settings are kept.
 */
object FiscalBridgeDefaults {
    const val DEFAULT_PORT = 17880
    const val DEFAULT_COM_PORT = "COM3"
    const val DEFAULT_BAUD_RATE = 115_200

    /** COM port as "COMn" (any other text keeps only its digits) and a positive baud rate. */
    fun normalizeConfig(config: FiscalDeviceConfig): FiscalDeviceConfig =
        config.copy(
            bridgeComPort = comPortFromDigits(comPortDigits(config.bridgeComPort)),
            bridgeBaudRate = config.bridgeBaudRate.takeIf { it > 0 } ?: DEFAULT_BAUD_RATE,
        )

    fun withBridgeDefaults(config: FiscalDeviceConfig): FiscalDeviceConfig =
        normalizeConfig(
            config.copy(
                communicationType = FiscalCommunicationType.BRIDGE,
                bridgeComPort = config.bridgeComPort.ifBlank { DEFAULT_COM_PORT },
            ),
        )

    /** Eltrade devices are reached through FastBridge unless a link is already set up. */
    fun applyEltradeBrandDefaults(config: FiscalDeviceConfig): FiscalDeviceConfig =
        if (config.isConfigured) config else withBridgeDefaults(config)

    fun comPortDigits(comPort: String): String = comPort.filter { it.isDigit() }

    fun comPortFromDigits(raw: String): String =
        raw.filter { it.isDigit() }.takeIf { it.isNotEmpty() }?.let { "COM$it" }.orEmpty()

    /** "host[:port]" of the bridge; the port defaults to [DEFAULT_PORT]. */
    fun hostAndPort(bridgeHost: String): Pair<String, Int> {
        val text = bridgeHost.trim()
        val port = text.substringAfterLast(':', "").toIntOrNull()
        return if (port != null) text.substringBeforeLast(':') to port else text to DEFAULT_PORT
    }
}
