/*
 * Picks and opens the transport a device config names: TCP for LAN and bridge, RFCOMM for
 * Bluetooth. A bridge link also runs the FastBridge open-port handshake before it is returned.
 */
package com.lanlavo.fiscal.transport

import com.lanlavo.fiscal.FiscalBridgeDefaults
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig

object FiscalTransportFactory {
    /** Port of a LAN address written without one. */
    const val DEFAULT_LAN_PORT = 3999

    /** Opens the link the config names; a failure to connect throws IOException. */
    fun create(config: FiscalDeviceConfig): FiscalTransport = when (config.communicationType) {
        FiscalCommunicationType.LAN -> {
            val address = config.address.trim()
            val port = address.substringAfterLast(':', "").toIntOrNull()
            if (port != null) {
                TcpFiscalTransport(address.substringBeforeLast(':'), port)
            } else {
                TcpFiscalTransport(address, DEFAULT_LAN_PORT)
            }
        }
        FiscalCommunicationType.BLUETOOTH -> BluetoothSppFiscalTransport(config.address.trim())
        FiscalCommunicationType.BRIDGE -> {
            val (host, port) = FiscalBridgeDefaults.hostAndPort(config.bridgeHost)
            TcpFiscalTransport(host, port).also {
                // Each failure path of the handshake closes the socket and throws, so a bridge
                // link that failed the handshake is not returned.
                it.openBridgePort(config.bridgeComPort, config.bridgeBaudRate)
            }
        }
    }
}
