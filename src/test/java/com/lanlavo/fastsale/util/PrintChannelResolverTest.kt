/*
 * Checks how PrintChannelResolver picks a print-on-save channel for the invoicing kind from two
 * things: the per-kind switches stored through PrintOnSaveChannels, and the devices stored in
 * preferences (the saved-printers JSON and the fiscal device config). It runs under Robolectric
 * with the application context. The first test builds its state step by step, so each assertion
 * depends on the writes before it. The second test writes raw fiscal switch keys and checks that
 * clearIneligibleFiscalPrefs removes the delivery one while the sale switch stays on.
 */
package com.lanlavo.fastsale.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintChannelResolverTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val invoicing = "print_on_save_invoicing"

    @Test
    fun channelFollowsTheSwitchesAndTheDevices() {
        // Nothing configured: nothing can print.
        PrintOnSaveChannels.setThermalPrintOnSave(ctx, invoicing, true)
        // The thermal switch is on, but no printer is saved yet, so the resolver returns null
        // rather than THERMAL.
        assertNull(PrintChannelResolver.resolveAuto(ctx, invoicing))

        // A single LAN entry in the saved printers list is enough to turn the thermal switch into
        // a usable channel.
        AppUserPreferences.putString(ctx, "saved_printers_json", """[{"id":"p1","type":"LAN","name":"Каса","address":"127.0.0.1:9100"}]""")
        assertEquals(PrintChannel.THERMAL, PrintChannelResolver.resolveAuto(ctx, invoicing))

        // The fiscal switch alone does nothing without a fiscal device.
        PrintOnSaveChannels.setThermalPrintOnSave(ctx, invoicing, false)
        PrintOnSaveChannels.setFiscalPrintOnSave(ctx, invoicing, true)
        // The thermal switch is now off, and no fiscal device config has been saved, so neither
        // channel qualifies.
        assertNull(PrintChannelResolver.resolveAuto(ctx, invoicing))

        FiscalDevicePreferences.save(
            ctx, FiscalDeviceConfig(FiscalBrand.DAISY, "daisy_compact_s", FiscalCommunicationType.LAN, "127.0.0.1:4999")
        )
        assertEquals(PrintChannel.FISCAL, PrintChannelResolver.resolveAuto(ctx, invoicing))
        // canPrintFiscal also takes a payment id and its name; payment 1 passes, while payment 2
        // below is refused on the same switches and device.
        assertTrue(PrintChannelResolver.canPrintFiscal(ctx, invoicing, 1, "В брой"))
        // A bank transfer gets no fiscal bon.
        assertFalse(PrintChannelResolver.canPrintFiscal(ctx, invoicing, 2, "Банков превод"))
        // The saved printer is still there, but the thermal switch was turned off above, so
        // thermal printing is refused.
        assertFalse(PrintChannelResolver.canPrintThermal(ctx, invoicing))
    }

    @Test
    fun fiscalSwitchesOfKindsWithoutFiscalPrintAreDropped() {
        // The keys are written directly through AppUserPreferences, so the cleanup sees stored
        // values that did not pass through PrintOnSaveChannels' setters.
        AppUserPreferences.putBoolean(ctx, "fiscal_print_on_save_delivery", true)
        AppUserPreferences.putBoolean(ctx, "fiscal_print_on_save_sale", true)
        PrintOnSaveChannels.clearIneligibleFiscalPrefs(ctx)
        val prefs = AppUserPreferences.prefs(ctx)
        assertFalse(prefs.contains("fiscal_print_on_save_delivery"))
        assertTrue(PrintOnSaveChannels.isFiscalPrintOnSaveToggleEnabled(ctx, "print_on_save_sale"))
        assertFalse(PrintOnSaveChannels.isFiscalPrintOnSaveToggleEnabled(ctx, "print_on_save_delivery"))
    }
}
