/*
 * Robolectric test of the application start. The first onCreate writes a diagnostics log under the
 * cache dir. A second onCreate, run over cleared user settings, copies seeded legacy settings into
 * them.
 */
package com.lanlavo.fastsale

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanlavo.fastsale.util.AppUserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FastSaleApplicationTest {

    @Test
    fun onCreateStartsTheDiagnosticsLogAndMigratesLegacySettings() {
        val app = ApplicationProvider.getApplicationContext<FastSaleApplication>()
        val diagnostics = File(app.cacheDir, "diagnostics/diagnostic.log")
        // Robolectric ran onCreate when it created the application, so the log exists before the
        // test calls anything.
        assertTrue(diagnostics.readText().contains("process start com.lanlavo.fastsale"))

        // A second process start over legacy settings: onCreate copies them once into the user settings.
        app.getSharedPreferences(AppUserPreferences.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
        AppUserPreferences.legacyAppSettings(app).edit()
            .putString("app_theme_mode", "DARK")
            .putBoolean("print_on_save_sale", true)
            .commit()
        app.onCreate()

        // Both a string and a boolean are checked, so each value type must survive the copy.
        val prefs = AppUserPreferences.prefs(app)
        assertEquals("DARK", prefs.getString("app_theme_mode", null))
        assertTrue(prefs.getBoolean("print_on_save_sale", false))
    }
}
