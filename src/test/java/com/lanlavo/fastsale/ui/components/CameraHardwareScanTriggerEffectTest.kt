package com.lanlavo.fastsale.ui.components

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.CameraHardwareButtonBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraHardwareScanTriggerEffectTest {
    // The rule's clock runs the recomposition after the state change, whatever ran in this process before.
    @get:Rule val compose = createEmptyComposeRule()

    private fun press(activity: ComponentActivity, keyCode: Int): List<Boolean> =
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map {
            CameraHardwareButtonBridge.handleKeyEvent(activity, KeyEvent(it, keyCode))
        }

    @Test
    fun hardwareKeysStartTheScanOnlyWhileTheEffectIsEnabled() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var enabled by mutableStateOf(true)
        var scans = 0
        activity.setContent { CameraHardwareScanTriggerEffect(enabled = enabled, onScan = { scans++ }) }
        compose.waitForIdle()

        // The camera key and the volume-down key (the default) each scan once per press and are consumed.
        assertEquals(listOf(true, true), press(activity, KeyEvent.KEYCODE_CAMERA))
        assertEquals(listOf(true, true), press(activity, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(listOf(false, false), press(activity, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(2, scans)

        // With the volume key set to "none", volume keys keep their normal role.
        AppUserPreferences.putString(activity, CameraHardwareButtonBridge.PREF_CAMERA_SCAN_VOLUME_KEY, "none")
        assertEquals(listOf(false, false), press(activity, KeyEvent.KEYCODE_VOLUME_DOWN))

        enabled = false
        compose.waitForIdle()
        assertFalse(press(activity, KeyEvent.KEYCODE_CAMERA).any { it })
        assertEquals(2, scans)
    }
}
