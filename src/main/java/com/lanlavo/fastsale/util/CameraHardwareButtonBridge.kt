package com.lanlavo.fastsale.util

import android.content.Context
import android.view.KeyEvent
import com.lanlavo.fastsale.scan.PortraitCaptureActivity

/**
 * Хардуерен бутон за сканиране с камерата: бутонът на камерата и избраният бутон за сила на звука.
 * Екраните регистрират обработчик; последният регистриран получава натискането.
 */
object CameraHardwareButtonBridge {
    /** "down", "up" или "none"; без запис се ползва бутонът за намаляване на звука. */
    const val PREF_CAMERA_SCAN_VOLUME_KEY = "camera_scan_volume_key"

    private val handlers = LinkedHashMap<Int, () -> Unit>()
    private var nextId = 1

    fun register(handler: () -> Unit): Int = synchronized(handlers) {
        val id = nextId++
        handlers[id] = handler
        id
    }

    fun unregister(id: Int) {
        synchronized(handlers) { handlers.remove(id) }
    }

    private fun configuredVolumeKeyCode(context: Context): Int? =
        when (AppUserPreferences.prefs(context).getString(PREF_CAMERA_SCAN_VOLUME_KEY, "down")) {
            "down" -> KeyEvent.KEYCODE_VOLUME_DOWN
            "up" -> KeyEvent.KEYCODE_VOLUME_UP
            else -> null
        }

    /** True for the first press (not a repeat, not the release) of the configured volume key. */
    fun matchesConfiguredVolumeKey(context: Context, event: KeyEvent): Boolean =
        event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
            event.keyCode == configuredVolumeKeyCode(context)

    /**
     * Called from the activity before its own key handling. With a registered handler, the camera
     * key and the configured volume key start a scan on their first press and are consumed, release
     * included; otherwise, and while the scan screen is shown, keys pass on.
     */
    fun handleKeyEvent(context: Context, event: KeyEvent): Boolean {
        if (PortraitCaptureActivity.isScanScreenVisible) return false
        val handler = synchronized(handlers) { handlers.values.lastOrNull() } ?: return false
        val isScanKey = event.keyCode == KeyEvent.KEYCODE_CAMERA ||
            event.keyCode == configuredVolumeKeyCode(context)
        if (!isScanKey) return false
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) handler()
        return true
    }
}
