/*
 * Checks the FiscalDevicePreferences round trip for a bridge-connected device. A config is built
 * with bridge defaults and raw bridge fields, saved, and loaded back normalised. Then the stored
 * JSON is edited to a brand name that load does not accept, and the device must read as not
 * configured.
 */
package com.lanlavo.fastsale.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalBridgeDefaults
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
class FiscalDevicePreferencesTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun bridgeConfigIsStoredNormalizedAndAnUnknownBrandLoadsAsNone() {
        // Worked example of the normalisation asserted below: port "7" loads as "COM7", a baud
        // rate of 0 loads as 115_200, and the type loads as BRIDGE even though LAN is passed here.
        val typed = FiscalBridgeDefaults.withBridgeDefaults(
            FiscalDeviceConfig(FiscalBrand.DAISY, "daisy_compact_s", FiscalCommunicationType.LAN, address = ""),
        ).copy(bridgeHost = "127.0.0.1:17880", bridgeComPort = "7", bridgeBaudRate = 0)
        FiscalDevicePreferences.save(context, typed)

        val loaded = FiscalDevicePreferences.load(context)!!
        assertEquals(FiscalCommunicationType.BRIDGE, loaded.communicationType)
        assertEquals("COM7", loaded.bridgeComPort)
        assertEquals(115_200, loaded.bridgeBaudRate)
        assertTrue(FiscalDevicePreferences.isConfigured(context))

        val json = AppUserPreferences.prefs(context).getString(FiscalDevicePreferences.PREF_FISCAL_DEVICE_JSON, null)!!
        // The raw JSON is rewritten through AppUserPreferences, bypassing save; load must then
        // return null rather than throw, and isConfigured must agree with it.
        AppUserPreferences.putString(context, FiscalDevicePreferences.PREF_FISCAL_DEVICE_JSON, json.replace("DAISY", "OTHER"))
        assertNull(FiscalDevicePreferences.load(context))
        assertFalse(FiscalDevicePreferences.isConfigured(context))
    }
}
