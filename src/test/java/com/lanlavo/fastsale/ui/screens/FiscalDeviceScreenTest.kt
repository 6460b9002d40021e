/*
 * Drives the fiscal operations screen end to end. The saved device settings point its real
 * FiscalDeviceViewModel at a fiscal device listening on a local port. The tests then click through
 * the screen and check two things: the messages the screen shows and the commands the device
 * recorded. Each test starts its own device when the class is constructed and closes it after the
 * test.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastsale.ui.viewmodel.FiscalDeviceViewModel
import com.lanlavo.fastsale.util.FiscalDevicePreferences
import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.stubs.fiscal.DaisyDeviceStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The fiscal operations screen with its real view model, against the Daisy device stand-in. */
@RunWith(RobolectricTestRunner::class)
class FiscalDeviceScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val device = DaisyDeviceStandIn().start()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @After fun stop() = device.close()

    private fun showScreen() {
        // Saved before the view model is created; for LAN the address is host:port of the device's
        // listening socket.
        FiscalDevicePreferences.save(
            activity,
            FiscalDeviceConfig(
                brand = FiscalBrand.DAISY,
                modelId = "daisy_compact_s",
                communicationType = FiscalCommunicationType.LAN,
                address = "127.0.0.1:${device.port}",
            ),
        )
        val vm = FiscalDeviceViewModel(activity.application)
        activity.setContent { FiscalDeviceScreen(rememberNavController(), vm) }
    }

    /**
     * Polls the semantics tree for up to 15 s; substring matching lets a longer status line count
     * as a match.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Each recorded command is a (number, data) pair; the filtered copy is taken inside
     * synchronized(device.commands), under that list's own monitor.
     */
    private fun commandsOf(cmd: Int) = synchronized(device.commands) { device.commands.filter { it.first == cmd }.map { it.second } }

    private fun cashIn(amount: String) {
        compose.onNodeWithText("Каса: внася / изважда").performClick()
        compose.onNodeWithText("Сума (лв.)").performTextReplacement(amount)
        compose.onNodeWithText("Внесена в каса").performClick()
    }

    @Test
    fun anXReportAndACashInReachTheDevice() {
        showScreen()
        compose.onNodeWithText("X отчет").performClick()
        waitForText("X отчетът е отпечатан.")
        assertEquals(listOf("2"), commandsOf(69))
        // The status read after it shows the device's own numbers.
        waitForText("Сериен № DY123456 · ФП № 36123456")

        // The amount is typed with a decimal comma; the screen shows it as 12.50, and the device
        // receives a value equal to 12.5.
        cashIn("12,50")
        waitForText("Внесени в каса: 12.50 лв.")
        assertEquals(1, commandsOf(70).size)
        // Uses compareTo rather than equals, so a scale difference such as 12.50 against 12.5 does
        // not fail the check.
        assertEquals(0, commandsOf(70).single().toBigDecimal().compareTo("12.5".toBigDecimal()))
    }

    @Test
    fun aCashInWithoutAValidAmountIsRefusedWithItsMessage() {
        showScreen()
        // Zero is not accepted as an amount: the refusal message appears and no command 70 is
        // logged.
        cashIn("0")
        waitForText("Въведете валидна сума.")
        assertTrue(commandsOf(70).isEmpty())
    }
}
