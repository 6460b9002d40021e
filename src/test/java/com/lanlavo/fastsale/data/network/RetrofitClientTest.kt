/*
 * Checks how RetrofitClient talks to the manager. It covers which app and device headers each call
 * carries, how the base URL follows the saved settings on each init, and that the user's explicit
 * offline choice is reported in a header. The @Before step stores the device token, device id and
 * object id the headers come from. Each test then starts loopback servers through server() and
 * points the settings at one with pointAt. All servers are kept in a list so the @After step shuts
 * each of them down.
 */
package com.lanlavo.fastsale.data.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.ManagerEndpoint
import com.lanlavo.fastsale.util.ManagerPresenceReporter
import com.lanlavo.fastsale.util.OfflineConnectionMode
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RetrofitClientTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val servers = mutableListOf<MockWebServer>()

    private fun server(): MockWebServer = MockWebServer().also {
        // Port 0 lets the system choose a free port, which pointAt then writes into the settings.
        it.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        servers += it
    }

    private fun pointAt(server: MockWebServer) {
        ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1")
            .putString("manager_port", server.port.toString())
            .commit()
        RetrofitClient.init(ctx)
    }

    @Before
    fun device() {
        ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("device_token", "tok-1")
            .putString("manager_device_id", " dev-7 ")
            .putInt("object_id", 3)
            .commit()
    }

    @After
    fun stop() = servers.forEach { it.shutdown() }

    @Test
    fun proxyCallCarriesAppAndDeviceHeaders() = runBlocking {
        val s = server()
        pointAt(s)
        // The last offline sync time recorded here, 1234, is expected back in
        // X-Offline-Last-Sync-At.
        ManagerPresenceReporter.reportOfflineSyncActivity(ctx, 1234L)
        // Two answers queued in order: the users list for getUsers, then an empty object for the
        // resolve call.
        s.enqueue(MockResponse().setBody("""[{"id":5}]"""))
        s.enqueue(MockResponse().setBody("{}"))

        assertTrue(RetrofitClient.apiService.getUsers().isSuccessful)
        val get = s.takeRequest()
        assertEquals("/api/proxy/users", get.path)
        assertEquals("com.lanlavo.fastsale", get.getHeader("X-App-Id"))
        assertEquals("55", get.getHeader("X-App-Version-Code"))
        // Trimmed from the stored value with spaces.
        assertEquals("dev-7", get.getHeader("X-Device-Id"))
        assertEquals("tok-1", get.getHeader("X-Device-Token"))
        assertEquals("3", get.getHeader("X-Object-Id"))
        // No explicit offline mode is set in this test, so the header says online.
        assertEquals("online", get.getHeader("X-Client-Connection-Mode"))
        assertEquals("1234", get.getHeader("X-Offline-Last-Sync-At"))

        // The licence call is not a device path: no credentials go with it, but the app identity does.
        val raw = Request.Builder().url(s.url("/api/device/resolve")).get().build()
        // Sent on the shared OkHttp client directly rather than through the service, so any
        // headers seen come from the client itself.
        RetrofitClient.sharedHttpClient().newCall(raw).execute().close()
        val resolve = s.takeRequest()
        assertEquals("com.lanlavo.fastsale", resolve.getHeader("X-App-Id"))
        assertNull(resolve.getHeader("X-Device-Token"))
        assertNull(resolve.getHeader("X-Object-Id"))
    }

    @Test
    fun endpointFollowsThePrefsOnInit() = runBlocking {
        val prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Spaces around the address are trimmed, and an empty port gives 18701 in the base URL.
        prefs.edit().putString("manager_ip", " 127.0.0.1 ").putString("manager_port", "").commit()
        assertEquals("http://127.0.0.1:18701/", ManagerEndpoint.fromPrefs(ctx).baseUrl)

        val a = server()
        val b = server()
        a.enqueue(MockResponse().setBody("[]"))
        b.enqueue(MockResponse().setBody("[]"))
        pointAt(a)
        RetrofitClient.apiService.getLocations()
        // A new address in the settings: the next init drops the cached service for the old one.
        pointAt(b)
        RetrofitClient.apiService.getLocations()
        // Each server saw exactly one request, so the second call went to b and not to the old
        // address.
        assertEquals(1, a.requestCount)
        assertEquals(1, b.requestCount)
    }

    @Test
    fun explicitOfflineModeIsTheUsersChoiceAndIsReported() = runBlocking {
        // Explicit offline mode is off until the user preference is set.
        assertFalse(OfflineConnectionMode.isExplicitOffline(ctx))
        AppUserPreferences.prefs(ctx).edit().putString(OfflineConnectionMode.PREF_KEY, "offline").commit()
        assertTrue(OfflineConnectionMode.isExplicitOffline(ctx))

        val s = server()
        pointAt(s)
        s.enqueue(MockResponse().setBody("[]"))
        RetrofitClient.apiService.getLocations()
        // Requests still go out in explicit offline mode, and they carry offline in the mode
        // header.
        assertEquals("offline", s.takeRequest().getHeader("X-Client-Connection-Mode"))
    }
}
