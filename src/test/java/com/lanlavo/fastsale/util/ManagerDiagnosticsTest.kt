/*
 * Checks SettingsDiagnostics against a running ManagerStub, a closed port and a blank address. The
 * ping summary is passed into appendCatalogDeviceAdvice, which returns the extended text together
 * with the manager's database name. Without a listener, the ping reports no connection and the
 * database name is empty.
 */
package com.lanlavo.fastsale.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanlavo.stubs.manager.ManagerStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ManagerDiagnosticsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun pingReportsTheManagerItsDatabaseAndTheDevice() = runBlocking {
        ManagerStub(0).start().use { manager ->
            val port = manager.port.toString()
            val summary = SettingsDiagnostics.pingManagerApi("127.0.0.1", port, ctx)
            assertTrue(summary, summary.startsWith("Връзката е ОК"))
            // The stub reports its database name, and it reports the device as not yet registered,
            // which adds the registration advice to the text.
            val (text, dbName) = SettingsDiagnostics.appendCatalogDeviceAdvice(ctx, summary, "127.0.0.1", port)
            assertEquals("FastSale_Demo", dbName)
            assertTrue(text.contains("База данни в Мениджъра: FastSale_Demo"))
            assertTrue(text.contains("още не е регистрирано"))
        }
        // The port is taken from a socket that is closed at once, so nothing listens on it.
        val closed = ServerSocket(0).use { it.localPort }.toString()
        assertTrue(SettingsDiagnostics.pingManagerApi("127.0.0.1", closed, ctx).startsWith("Няма връзка с Мениджъра"))
        // A failed lookup gives an empty name, not an exception.
        assertEquals("", SettingsDiagnostics.fetchManagerDatabaseName("127.0.0.1", closed))
        // A blank IP is rejected with a prompt before any connection is tried, so the port value
        // does not matter.
        assertEquals("Въведете IP адрес на Мениджъра.", SettingsDiagnostics.pingManagerApi(" ", "18701", ctx))
    }
}
