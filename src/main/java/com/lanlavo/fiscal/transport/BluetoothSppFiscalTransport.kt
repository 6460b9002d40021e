/*
 * Opens an RFCOMM socket to a paired device in the constructor, then serves the FiscalTransport
 * calls (write, read, clearInput and close) over that socket's streams. The constructor throws
 * IOException when the device has no Bluetooth adapter, when the address is malformed, or when
 * connect fails. In the last case the socket is closed before the exception is rethrown. Reads
 * poll available() because the stream gives no timeout.
 */
package com.lanlavo.fiscal.transport

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID

/** Bluetooth SPP (RFCOMM) връзка със сдвоено ФУ по MAC адрес. */
@SuppressLint("MissingPermission")
class BluetoothSppFiscalTransport(address: String) : FiscalTransport {

    private val socket: BluetoothSocket

    init {
        @Suppress("DEPRECATION")
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw IOException("Bluetooth не е наличен на устройството.")
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw IOException("Невалиден Bluetooth адрес: $address")
        }
        // Discovery is cancelled before connecting, and a failure to cancel it is ignored.
        runCatching { adapter.cancelDiscovery() }
        socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID)
        try {
            socket.connect()
        } catch (e: IOException) {
            runCatching { socket.close() }
            throw IOException("Bluetooth: failed to connect to $address (${e.message})", e)
        }
    }

    /**
     * The streams are taken only after init succeeds, so they always belong to a connected socket.
     */
    private val input = socket.inputStream
    private val output = socket.outputStream

    override fun write(bytes: ByteArray) {
        output.write(bytes)
        output.flush()
    }

    /** An RFCOMM stream has no read timeout, so available() is polled until the deadline. */
    override fun read(timeoutMs: Int): Int {
        // Example: with timeoutMs 100, the loop checks every 5 ms sleep and returns -1 once about
        // 100 ms pass with nothing buffered.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (input.available() <= 0) {
            if (System.currentTimeMillis() >= deadline) return -1
            Thread.sleep(POLL_MS)
        }
        // available() was positive, so this read does not block; a -1 here can only mean the
        // stream ended.
        val b = input.read()
        if (b < 0) throw IOException("Bluetooth stream closed")
        return b
    }

    override fun clearInput() {
        // This discards only bytes already buffered. Bytes still in transit arrive later and are
        // not dropped.
        while (input.available() > 0) input.read()
    }

    override fun close() {
        socket.close()
    }

    private companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        const val POLL_MS = 5L
    }
}
