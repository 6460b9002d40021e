/*
 * Drives BluetoothSppBarcodeReader through Robolectric's shadowed Bluetooth. A test writes bytes
 * into the shadowed socket's input feeder, as a scanner would send them, and checks which codes or
 * errors reach the reader's callbacks. Each test runs with the connect permission granted and the
 * adapter enabled, and the reader is stopped afterwards. idleUntil sleeps and idles the main
 * looper until the condition holds or five seconds pass, so work posted to the main thread runs
 * before the assertions.
 */
package com.lanlavo.fastsale.device

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.OutputStream
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothSppBarcodeReaderTest {
    private val address = "00:11:22:33:44:55"
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val reader = BluetoothSppBarcodeReader(app)
    private val codes = mutableListOf<String>()
    private val errors = mutableListOf<String>()

    @Before
    fun grantAndEnable() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun stopReader() = reader.stop()

    /** The shadowed device hands every caller the same SPP socket: the scanner's end to type into. */
    private fun scannerEnd(): OutputStream {
        val socket = adapter.getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // Bytes written to this feeder come out of the socket's input stream, where the reader
        // reads them.
        return shadowOf(socket).inputStreamFeeder
    }

    private fun idleUntil(done: () -> Boolean) {
        // The five-second cap ends a failing test instead of hanging it, and the assertion then
        // reports what did arrive.
        val until = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun linesEndedByCrLfBecomeScannedCodes() {
        val scanner = scannerEnd()
        reader.start(address, onHardwareScan = { codes += it }, onError = { errors += it })
        // Two codes: one ends in CR LF, and the other has spaces around it and ends in LF alone.
        // Both are expected trimmed and in order.
        scanner.write("4006381333931\r\n  2000000012345 \n".toByteArray())
        scanner.flush()
        idleUntil { codes.size >= 2 }
        assertEquals(listOf("4006381333931", "2000000012345"), codes)
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun codeWithoutTerminatorIsSentAfterAPause() {
        val scanner = scannerEnd()
        reader.start(address, onHardwareScan = { codes += it }, onError = { errors += it })
        // No line terminator, so the code is delivered only after a pause in the input.
        scanner.write("ABC-123".toByteArray())
        scanner.flush()
        idleUntil { codes.isNotEmpty() }
        assertEquals(listOf("ABC-123"), codes)
    }

    @Test
    fun disabledBluetoothIsReported() {
        // Turns the adapter off after @Before enabled it. start then reports the disabled state
        // through onError and delivers no codes.
        shadowOf(adapter).setEnabled(false)
        reader.start(address, onHardwareScan = { codes += it }, onError = { errors += it })
        idleUntil { errors.isNotEmpty() }
        assertEquals(listOf("Включете Bluetooth."), errors)
        assertEquals(emptyList<String>(), codes)
    }
}
