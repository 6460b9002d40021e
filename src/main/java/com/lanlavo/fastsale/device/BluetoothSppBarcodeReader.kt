/*
 * Connects to a Bluetooth Classic barcode scanner over an RFCOMM socket and turns its byte stream
 * into text lines delivered on the main thread. start stops any earlier session, then does all
 * work on one background thread: permission and adapter checks, connect, and a polling read loop.
 * Bytes collect until a CR or LF, or until FlushTimeoutMs passes with no new byte, and each
 * non-empty trimmed line goes to onHardwareScan. stop interrupts that thread and closes the
 * socket, and the worker's finally block clears the socket field only if it still holds the
 * worker's own socket.
 */
package com.lanlavo.fastsale.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Четец на баркод скенер през Bluetooth SPP (Bluetooth Classic).
 * Чете байтов поток от сокета и изпраща всеки ред, завършен с CR/LF или след кратка пауза.
 */
class BluetoothSppBarcodeReader(private val appContext: Context) {

    /**
     * Volatile because the worker sets it while stop may read and close it from the caller's
     * thread.
     */
    @Volatile
    private var socket: BluetoothSocket? = null

    /**
     * Replaced on every start; stop interrupts it and then clears it.
     */
    private var worker: Thread? = null

    fun start(
        deviceAddress: String,
        onHardwareScan: (String) -> Unit,
        onError: ((String) -> Unit)? = null
    ) {
        // Ends any previous session first, so a second start replaces the earlier connection.
        stop()
        val address = deviceAddress.trim()
        // A blank address returns quietly, with no error callback, after the earlier session has
        // already been stopped.
        if (address.isEmpty()) return

        worker = thread(start = true, name = "bt-spp-barcode") {
            var btSocket: BluetoothSocket? = null
            try {
                // From Android 12 onward BLUETOOTH_CONNECT must be granted at runtime; without it
                // the thread reports the error and ends before touching the adapter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(
                        appContext,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    postMain {
                        onError?.invoke("Липсва разрешение Bluetooth.")
                    }
                    return@thread
                }

                val adapter = bluetoothAdapter(appContext)
                if (adapter == null) {
                    postMain { onError?.invoke("Bluetooth не е наличен.") }
                    return@thread
                }
                if (!adapter.isEnabled) {
                    postMain { onError?.invoke("Включете Bluetooth.") }
                    return@thread
                }

                val device = adapter.getRemoteDevice(address)
                btSocket = device.createRfcommSocketToServiceRecord(SppUuid)
                // Stored before connect so that stop can close it and abort a connect that is
                // still in progress.
                socket = btSocket
                btSocket.connect()

                val input = btSocket.inputStream
                val buffer = ByteArrayOutputStream()
                val readBuf = ByteArray(256)
                var lastByteAt = 0L

                // Polls available() instead of blocking in read so idle gaps can be noticed; with
                // IdlePollMs 30 and FlushTimeoutMs 120, a line with no terminator is sent about
                // 120 to 150 ms after its last byte.
                while (!Thread.currentThread().isInterrupted) {
                    val available = input.available()
                    if (available <= 0) {
                        val now = System.currentTimeMillis()
                        if (buffer.size() > 0 && now - lastByteAt >= FlushTimeoutMs) {
                            // Bytes are decoded only once the whole line is buffered, so a
                            // multi-byte UTF-8 character split across two reads stays intact.
                            val line = buffer.toString(Charsets.UTF_8).trim()
                            buffer.reset()
                            if (line.isNotEmpty()) {
                                postMain { onHardwareScan(line) }
                            }
                        }
                        Thread.sleep(IdlePollMs)
                        continue
                    }

                    // The read is capped at the available count and at the 256-byte buffer.
                    val len = input.read(readBuf, 0, minOf(readBuf.size, available))
                    // -1 means the stream ended; the loop exits and finally closes the socket.
                    if (len < 0) break

                    for (i in 0 until len) {
                        // Masking gives 0..255 so the CR and LF comparisons hold; a CRLF pair
                        // yields one line, because the second terminator finds an empty buffer.
                        val b = readBuf[i].toInt() and 0xFF
                        lastByteAt = System.currentTimeMillis()
                        if (b == CR || b == LF) {
                            val line = buffer.toString(Charsets.UTF_8).trim()
                            buffer.reset()
                            if (line.isNotEmpty()) {
                                postMain { onHardwareScan(line) }
                            }
                        } else {
                            buffer.write(b)
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors are reported only when the thread was not interrupted, so a socket closed
                // by stop ends the session without an error callback.
                if (e !is InterruptedException && !Thread.currentThread().isInterrupted) {
                    postMain {
                        onError?.invoke(e.message ?: "Грешка при Bluetooth сканер.")
                    }
                }
            } finally {
                try {
                    btSocket?.close()
                } catch (_: Exception) {
                }
                // The identity check keeps this finishing thread from clearing a newer socket
                // stored by a later start.
                if (socket === btSocket) socket = null
            }
        }
    }

    fun stop() {
        // The worker is interrupted before its socket closes, so the closed socket's error is not
        // posted as a scanner fault.
        worker?.interrupt()
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
        worker = null
    }

    private fun postMain(block: () -> Unit) {
        // Every callback runs on the main looper in the order posted, so scans and errors reach
        // the UI thread in sequence.
        Handler(Looper.getMainLooper()).post(block)
    }

    private companion object {
        val SppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * Milliseconds of silence after the last byte before a partial line is flushed.
         */
        const val FlushTimeoutMs = 120
        const val IdlePollMs = 30L

        const val LF = 10
        const val CR = 13

        private fun bluetoothAdapter(context: Context): BluetoothAdapter? =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }
}
