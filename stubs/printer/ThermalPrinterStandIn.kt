package com.lanlavo.stubs.printer

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Stand-in for a thermal ESC/POS receipt printer on the LAN (raw TCP, as on port 9100), for the
 * tests and the start command. It listens on 127.0.0.1 (port 0 picks a free port), takes the
 * bytes of each connection as one print job and keeps them in memory ([jobs]) and, when [file] is
 * given, appends them to that file. It prints nothing. The one command it answers is the ESC/POS
 * real-time status request DLE EOT n (0x10 0x04 n), with 0x12: "online, no error".
 */
class ThermalPrinterStandIn(private val file: File? = null, port: Int = 0) : Closeable {
    private val server = ServerSocket(port, 16, InetAddress.getLoopbackAddress())
    private val received = CopyOnWriteArrayList<ByteArray>()
    private val lock = Object()

    val port: Int get() = server.localPort

    /** The printer address as the app's settings hold it for a LAN printer. */
    val address: String get() = "127.0.0.1:$port"

    /** The print jobs received so far, one per connection, in order. */
    val jobs: List<ByteArray> get() = received.toList()

    init {
        thread(isDaemon = true, name = "thermal-printer-stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "thermal-printer-job") { serve(socket) }
            }
        }
    }

    /** Waits until [count] jobs have arrived or [timeoutMs] has passed, and returns the jobs. */
    fun awaitJobs(count: Int, timeoutMs: Long = 5_000): List<ByteArray> {
        val until = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (received.size < count) {
                val left = until - System.currentTimeMillis()
                if (left <= 0) break
                lock.wait(left)
            }
        }
        return jobs
    }

    private fun serve(socket: Socket) {
        val job = ByteArrayOutputStream()
        socket.use { s ->
            val input = BufferedInputStream(s.getInputStream())
            val output = s.getOutputStream()
            var before2 = -1
            var before1 = -1
            runCatching {
                while (true) {
                    val b = input.read()
                    if (b < 0) break
                    job.write(b)
                    if (before2 == DLE && before1 == EOT) {
                        output.write(0x12)
                        output.flush()
                    }
                    before2 = before1
                    before1 = b
                }
            }
        }
        if (job.size() == 0) return
        val bytes = job.toByteArray()
        file?.let { f -> synchronized(lock) { f.appendBytes(bytes) } }
        synchronized(lock) {
            received.add(bytes)
            lock.notifyAll()
        }
    }

    override fun close() {
        server.close()
    }

    private companion object {
        const val DLE = 0x10
        const val EOT = 0x04
    }
}
