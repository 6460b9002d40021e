/*
 * Tests the settings screen as the app's first page, hosted in a bare Robolectric activity through
 * a NavHost with a single destination. A ManagerStub server is started on port 0, and its port is
 * read back through manager.port. Each test seeds shared preferences, shows the screen with
 * showRootSettings and drives it with compose test actions. It then checks the stored preferences,
 * the callbacks the screen fired or the requests the server recorded. Tests that need the network
 * call RetrofitClient.init only after the address is committed, and stop clears the content before
 * the server closes.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastsale.util.AppThemeMode
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.ElectronicDeliveryPreferences
import com.lanlavo.fastsale.util.TransferRequestPreferences
import com.lanlavo.fastsale.data.model.LocationDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.stubs.manager.ManagerStub
import com.lanlavo.stubs.printer.ThermalPrinterStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * An empty rule: Robolectric builds the activity and each test sets its content, while the
     * rule only finds nodes and acts on them.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The actual port is read back through manager.port wherever the address is typed or seeded.
     */
    private val manager = ManagerStub(0).start()
    /**
     * setup() takes the activity through create, start and resume, so setContent works at once.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * The same file the screen stores the manager address, port and database name in, as the first
     * test reads back.
     */
    private val prefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /** The screen ends with the test: its scan-key handler goes with it. */
    @After fun stop() {
        // Empty content disposes the screen, and waitForIdle lets that finish before the server
        // closes.
        activity.setContent {}
        compose.waitForIdle()
        manager.close()
    }

    /** The root settings page, as MainActivity shows it when no manager address is stored. */
    private fun showRootSettings(onSettingsSaved: () -> Unit = {}, onAppThemeChanged: (AppThemeMode) -> Unit = {}) {
        // The callbacks default to no-ops, so each test passes only the one it checks.
        activity.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "settings") {
                composable("settings") {
                    SettingsScreen(nav, onSettingsSaved = onSettingsSaved, onAppThemeChanged = onAppThemeChanged)
                }
            }
        }
    }

    private fun typeAddressAndSave(ip: String, port: String) {
        // performTextReplacement replaces the field's whole text, so a second call does not append
        // to the first.
        compose.onNodeWithText("Manager IP адрес").performTextReplacement(ip)
        compose.onNodeWithText("Manager порт").performTextReplacement(port)
        compose.onNodeWithText("Запази").performClick()
    }

    /**
     * Matching by substring, since a message may carry more text around the expected part.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun savingAnAddressStoresItWithTheManagersDatabaseAndHandsOverToTheLicenseCheck() {
        // The callback is counted so the test can check that it fired exactly once.
        var saved = 0
        showRootSettings(onSettingsSaved = { saved++ })
        typeAddressAndSave("127.0.0.1", manager.port.toString())
        compose.waitUntil(10_000) { saved == 1 }
        assertEquals("127.0.0.1", prefs.getString("manager_ip", null))
        assertEquals(manager.port.toString(), prefs.getString("manager_port", null))
        // The database name comes from the server's seed data, so saving has to ask the manager
        // for it before calling back.
        assertEquals(manager.data.seed.databaseName, prefs.getString("manager_db_name", null))
    }

    @Test
    fun anEmptyOrMalformedAddressIsRefusedWithItsMessage() {
        var saved = 0
        showRootSettings(onSettingsSaved = { saved++ })
        // Three inputs are refused in turn: no IP, a port above 65535, and a host containing a
        // space.
        typeAddressAndSave("", "18701")
        compose.onNodeWithText("Първо въведете IP на Мениджъра.").assertExists()
        typeAddressAndSave("192.168.1.5", "99999")
        compose.onNodeWithText("Невалиден адрес или порт на Мениджъра.").assertExists()
        typeAddressAndSave("my host", "18701")
        compose.onNodeWithText("Невалиден адрес или порт на Мениджъра.").assertExists()
        // None of them calls back or stores the IP.
        assertEquals(0, saved)
        assertNull(prefs.getString("manager_ip", null))
    }

    @Test
    fun aThemeChoiceReachesTheActivity() {
        val chosen = mutableListOf<AppThemeMode>()
        showRootSettings(onAppThemeChanged = { chosen += it })
        // The option is scrolled into view, then clicked through its semantics action.
        compose.onNodeWithText(AppThemeMode.DARK.label).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // Exactly one change is reported for one tap.
        assertEquals(listOf(AppThemeMode.DARK), chosen)
    }

    @Test
    fun aTestPrintReachesTheThermalPrinter() {
        ThermalPrinterStandIn().use { printer ->
            AppUserPreferences.prefs(activity).edit()
                .putString("saved_printers_json", """[{"id":"p1","type":"LAN","name":"Каса","address":"${printer.address}"}]""")
                .putString("default_printer_id", "p1")
                .commit()
            showRootSettings()
            compose.onNodeWithText("Принтери").performClick()
            compose.onNodeWithText("Тест печат").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            // The job arrives first; the connection status text is checked after it.
            compose.waitUntil(10_000) { printer.jobs.isNotEmpty() }
            waitForText("Свързано")
            assertTrue(printer.jobs.first().isNotEmpty())
        }
    }

    @Test
    fun switchingUserListsTheObjectsUsersAndShowsTheManagersAnswer() {
        // A stored address, object, user and device id, so the screen can list the object's users.
        prefs.edit()
            .putString("manager_ip", "127.0.0.1")
            .putString("manager_port", manager.port.toString())
            .putInt("object_id", 1)
            .putString("object_name", "Магазин Център")
            .putInt("user_id", 1)
            .putString("manager_device_id", "dev-1")
            .commit()
        // The built-in scanner's keyboard mode sends a typed credential by itself.
        AppUserPreferences.prefs(activity).edit().putString("scanner_input_mode", "builtin").commit()
        // Initialised only once the address is committed, because its requests have to reach this
        // server.
        com.lanlavo.fastsale.data.network.RetrofitClient.init(activity)
        showRootSettings()
        compose.onNodeWithText("Смяна на потребител").performScrollTo().performClick()
        waitForText("Мария Георгиева")
        compose.onNodeWithText("Мария Георгиева").performClick()
        compose.onNodeWithText("Продължи").performClick()
        // Typed in full, the credential goes without a tap on "Вход".
        compose.onNodeWithText("Парола / карта / баркод").performTextReplacement("1234")
        waitForText("Устройството не е регистрирано в Мениджъра.")
        // After the refusal, user 1 is still the stored user.
        assertEquals(1, prefs.getInt("user_id", -1))
        // The refused credential is not sent again.
        repeat(3) {
            // Each round sleeps in real time and advances the compose clock, about 1.2 s of frame
            // time in all, so a resend would have time to happen before the count.
            Thread.sleep(200)
            compose.mainClock.advanceTimeBy(400)
            compose.waitForIdle()
        }
        assertEquals(1, manager.requests.count { it.startsWith("POST /api/mobile-app/switch-user") })
    }

    @Test
    fun theTransferRequestsDestinationAndPartnerAreClearedInTheOperationsSettings() {
        TransferRequestPreferences.setDestination(activity, LocationDTO(id = 2, name = "Склад Север"))
        TransferRequestPreferences.setPartner(activity, PartnerDTO(id = 6, company = "Магазин Център"))
        showRootSettings()
        // The Operations section is opened through its click action.
        compose.onNodeWithText(SettingsSection.Operations.title).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Изчисти обекта").performScrollTo().performClick()
        compose.onNodeWithText("Изчисти партньора").performScrollTo().performClick()
        val trPrefs = TransferRequestPreferences.prefs(activity)
        // With both cleared, neither the destination nor the partner counts as configured.
        assertFalse(TransferRequestPreferences.isDestConfigured(trPrefs) || TransferRequestPreferences.isPartnerConfigured(trPrefs))
    }

    @Test
    fun theElectronicDeliveryPartnerSearchListsThePartnersWhenSettingsIsOpenedFirst() {
        // Only the address and object are stored; no user is set here.
        prefs.edit().putString("manager_ip", "127.0.0.1").putString("manager_port", manager.port.toString()).putInt("object_id", 1).commit()
        com.lanlavo.fastsale.data.network.RetrofitClient.init(activity)
        // Electronic delivery is switched on before the screen is shown.
        ElectronicDeliveryPreferences.setEnabled(activity, true)
        showRootSettings()
        compose.onNodeWithText(SettingsSection.Operations.title).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Добави").performScrollTo().performClick()
        // Each poll idles the main looper so the loaded partner list can reach the screen.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); compose.onAllNodes(hasText("Алфа ООД")).fetchSemanticsNodes().isNotEmpty() }
    }
}
