/*
 * Opens the ZXing scan screen with sensor-driven rotation in all four directions and keeps a
 * volatile, process-wide flag that is true only between onResume and onPause.
 */
package com.lanlavo.fastsale.scan

import android.content.pm.ActivityInfo
import android.os.Bundle
import com.journeyapps.barcodescanner.CaptureActivity

/**
 * Экран сканирования ZXing; ориентация следует за датчиком устройства.
 */
class PortraitCaptureActivity : CaptureActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        isScanScreenVisible = true
    }

    override fun onPause() {
        // The flag is cleared before super.onPause, so readers on other threads see false as soon
        // as pausing starts.
        isScanScreenVisible = false
        super.onPause()
    }

    companion object {
        @Volatile
        var isScanScreenVisible: Boolean = false
    }
}
