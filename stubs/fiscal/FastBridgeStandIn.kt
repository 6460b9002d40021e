package com.lanlavo.stubs.fiscal

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread

/**
 * A plain stand-in for FastBridge, the Windows program that opens a fiscal device's COM port and
 * relays its bytes over TCP, on 127.0.0.1. It takes the app's handshake line "OPEN COMn baud",
 * answers "OK" and relays the bytes to a device stand-in on 127.0.0.1:[devicePort] in place of
 * the COM port.
 */
class FastBridgeStandIn(private val devicePort: Int, port: Int = 0) : Closeable {

    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    /** The handshake lines taken. */
    val openRequests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun start(): FastBridgeStandIn {
        thread(isDaemon = true, name = "fastbridge-stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { relay(socket) } }
            }
        }
        return this
    }

    private fun relay(client: Socket) {
        val input = client.getInputStream()
        val line = generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }
            .map { it.toChar() }.joinToString("")
        openRequests.add(line)
        if (!Regex("""OPEN COM\d+ \d+""").matches(line)) {
            client.getOutputStream().write("ERR bad request\n".toByteArray())
            client.close()
            return
        }
        val device = Socket(InetAddress.getByName("127.0.0.1"), devicePort)
        client.getOutputStream().write("OK\n".toByteArray())
        thread(isDaemon = true) { runCatching { device.getInputStream().copyTo(client.getOutputStream()) } }
        runCatching { input.copyTo(device.getOutputStream()) }
        device.close()
        client.close()
    }

    override fun close() {
        server.close()
    }
}
