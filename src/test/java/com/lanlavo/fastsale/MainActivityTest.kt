/*
 * Robolectric and Compose tests of how MainActivity starts against a local ManagerStub. With no
 * manager address, the settings screen shows. A licence refusal blocks access, and "check again"
 * sends another device-resolve request. Switching to offline mode does not unblock a refused
 * device. A version the manager requires opens the update gate, whose download ends in an APK view
 * intent. Activities are started through start(), and stop() tears them down along with the stub.
 */
package com.lanlavo.fastsale

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanlavo.fastsale.data.model.MobileAppBootstrapDTO
import com.lanlavo.fastsale.update.ManagerAppVersionProbe
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.OfflineConnectionMode
import com.lanlavo.stubs.manager.ManagerStub
import kotlinx.coroutines.runBlocking
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The empty rule launches no activity of its own; it finds the Compose content of activities
     * that Robolectric builds.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The tests seed the manager address and licence state straight into these "app_settings"
     * preferences.
     */
    private val prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    /**
     * Port 0 lets the stub take a free port, which the tests read back from manager.port.
     */
    private val manager = ManagerStub(0).start()

    /**
     * This runs before each test, so the test WorkManager is in place before any activity is
     * built.
     */
    @Before fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(ctx)

    private val started = mutableListOf<ActivityController<MainActivity>>()

    /** MainActivity as the launcher starts it; the test's activities end with the test, their work with them. */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()

    @After fun stop() {
        // Each activity goes through pause, stop and destroy before the stub closes, so the
        // activity's work ends before its manager goes away.
        started.forEach { it.pause().stop().destroy() }
        manager.close()
    }

    /**
     * Sets an ANDROID_ID, which Robolectric leaves unset, plus the stub's loopback address and
     * port. The result is true only if both writes succeed, and callers ignore it.
     */
    private fun pointAtTheManager() =
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5") &&
            prefs.edit().putString("manager_ip", "127.0.0.1").putString("manager_port", manager.port.toString()).commit()

    /**
     * Polls for up to 15 seconds until some node's text contains the given text; it fails on
     * timeout.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun withNoManagerAddressTheSettingsScreenComesFirst() {
        start()
        waitForText("Manager IP адрес")
        compose.onNodeWithText("Запази").assertExists()
    }

    @Test
    fun theManagersLicenceRefusalBlocksAndCheckingAgainAsksAgain() {
        pointAtTheManager()
        start()
        waitForText("Достъпът е блокиран")
        compose.onNodeWithText("Няма активен лиценз", substring = true).assertExists()
        // Counts the resolve requests the stub has logged so far.
        fun resolves() = manager.requests.count { it.startsWith("POST /api/device/resolve") }
        val asked = resolves()
        compose.onNodeWithText("Провери отново").performClick()
        // The wait is on the request count, not on the text, because the blocked text is already
        // showing before the click.
        compose.waitUntil(15_000) { resolves() > asked }
        waitForText("Достъпът е блокиран")
    }

    @Test
    fun aRefusedDeviceStaysBlockedWithTheOfflineSwitchOn() {
        pointAtTheManager()
        // A licence checked online before, now refused by the manager.
        prefs.edit().putLong("license_last_online_ok_ms", 1L).putString("device_token", "t").putString("manager_device_id", "dev-1").commit()
        start()
        waitForText("Няма активен лиценз")
        // Offline mode is switched on only after the refusal shows, so only the re-check sees it.
        AppUserPreferences.putString(ctx, OfflineConnectionMode.PREF_KEY, OfflineConnectionMode.OFFLINE)
        compose.onNodeWithText("Провери отново").performClick()
        waitForText("Офлайн режим без валиден кеширан лиценз")
    }

    @Test
    fun aVersionTheManagerRequiresOpensTheUpdateGateAndDownloadsFromIt() {
        pointAtTheManager()
        // A licence checked online before, now used offline; the manager asks for another version.
        prefs.edit().putLong("license_last_online_ok_ms", 1L).putString("device_token", "t").putString("manager_device_id", "dev-1").commit()
        AppUserPreferences.putString(ctx, OfflineConnectionMode.PREF_KEY, OfflineConnectionMode.OFFLINE)
        // Code 56 and name "1.31" are the values the gate's text is expected to show below.
        manager.data.mobileApp = MobileAppBootstrapDTO(requiredVersionCode = 56, requiredVersionName = "1.31")
        // The probe runs before the activity starts, so the required update is already recorded
        // when start() runs.
        runBlocking { ManagerAppVersionProbe.probeRequiredUpdate(ctx) }

        val activity = start()
        waitForText("Налична е нова версия")
        compose.onNodeWithText("Необходима е актуализация до 1.31 (код 56).").assertExists()
        // Install requests are allowed, so the download does not stop at the install permission.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // FileProvider keeps each authority's roots for the process; this test's app has its own data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        compose.onNodeWithText("Изтегли от Мениджъра").performClick()
        // The next assertion consumes the intent seen here and checks that its MIME type is the
        // APK type.
        compose.waitUntil(15_000) { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).nextStartedActivity.type)
    }
}
