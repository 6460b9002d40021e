package com.lanlavo.fiscal.transport

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/** TCP връзка: ФУ по LAN или FastBridge. */
class TcpFiscalTransport(host: String, port: Int) : FiscalTransport {

    private val socket = Socket()

    init {
        try {
            socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            socket.tcpNoDelay = true
        } catch (e: IOException) {
            runCatching { socket.close() }
            // Names host and port, which FiscalErrorMessages shows to the user.
            throw IOException("Failed to connect to $host:$port (${e.message})", e)
        }
    }

    private val input = socket.getInputStream()
    private val output = socket.getOutputStream()

    override fun write(bytes: ByteArray) {
        output.write(bytes)
        output.flush()
    }

    override fun read(timeoutMs: Int): Int {
        socket.soTimeout = timeoutMs.coerceAtLeast(1)
        val b = try {
            input.read()
        } catch (_: SocketTimeoutException) {
            return -1
        }
        if (b < 0) throw IOException("TCP stream closed")
        return b
    }

    override fun clearInput() {
        while (input.available() > 0) input.read()
    }

    /**
     * FastBridge handshake: one line naming the COM port and baud rate; the bridge answers "OK"
     * once the port is open, or "ERR <reason>". Bytes are relayed both ways after that.
     */
    fun openBridgePort(comPort: String, baudRate: Int) {
        write("OPEN $comPort $baudRate\n".toByteArray(Charsets.US_ASCII))
        val reply = StringBuilder()
        while (true) {
            val b = try {
                read(BRIDGE_REPLY_TIMEOUT_MS)
            } catch (e: IOException) {
                runCatching { close() }
                throw e
            }
            if (b < 0) {
                runCatching { close() }
                throw IOException("FastBridge: read timeout")
            }
            if (b == '\n'.code) break
            reply.append(b.toChar())
        }
        val text = reply.toString().trim()
        if (text != "OK") {
            close()
            throw IOException("FastBridge: ${text.removePrefix("ERR").trim().ifEmpty { "няма отговор" }}")
        }
    }

    override fun close() {
        socket.close()
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 5_000
        const val BRIDGE_REPLY_TIMEOUT_MS = 10_000
    }
}
