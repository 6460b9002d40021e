/*
 * Checks that MicroinvestOrdersTheme picks its colour scheme from the stored theme mode, and
 * follows the device's night setting when no mode is stored. backgroundForStoredMode writes or
 * removes the preference, composes the theme inside a Robolectric ComponentActivity, and captures
 * MaterialTheme's background colour. The captured background is compared with the default dark and
 * light schemes to tell which scheme was chosen.
 */
package com.lanlavo.fastsale.ui.theme

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import com.lanlavo.fastsale.util.AppThemeMode
import com.lanlavo.fastsale.util.AppUserPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MicroinvestOrdersThemeTest {

    /** Composes the theme with the mode read from the stored settings, as MainActivity does. */
    private fun backgroundForStoredMode(stored: String?): Color {
        val context = RuntimeEnvironment.getApplication()
        AppUserPreferences.prefs(context).edit().apply {
            if (stored == null) remove(AppThemeMode.PREF_APP_THEME_MODE)
            else putString(AppThemeMode.PREF_APP_THEME_MODE, stored)
        }.commit()
        // Unspecified matches neither scheme's background, so a composition that never ran fails
        // the assertions instead of passing by chance.
        var background = Color.Unspecified
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            MicroinvestOrdersTheme(appThemeMode = AppThemeMode.fromPrefs(AppUserPreferences.prefs(context))) {
                background = MaterialTheme.colorScheme.background
            }
        }
        // setContent only schedules composition on the main looper; without idling it, the lambda
        // has not run and Unspecified would be returned.
        ShadowLooper.idleMainLooper()
        return background
    }

    @Test
    fun storedModeChoosesLightOrDark() {
        assertEquals(darkColorScheme().background, backgroundForStoredMode("dark"))
        assertEquals(lightColorScheme().background, backgroundForStoredMode("light"))
    }

    @Test
    fun noStoredModeFollowsTheDevice() {
        assertEquals(lightColorScheme().background, backgroundForStoredMode(null))
        // The night qualifier stays in effect for the rest of this test, so the light check has to
        // come first.
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(darkColorScheme().background, backgroundForStoredMode(null))
    }
}
