package com.lanlavo.fastsale.util

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

private const val SCAN_ERROR_BEEP_MS = 300

/** Кратък сигнал при отхвърлено сканиране; устройство без звук просто го пропуска. */
@Suppress("UNUSED_PARAMETER")
fun playScanErrorBeep(context: Context) {
    val tone = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90) }.getOrNull() ?: return
    tone.startTone(ToneGenerator.TONE_PROP_NACK, SCAN_ERROR_BEEP_MS)
    // The generator holds a native audio track, so it is released once the tone has played.
    Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, SCAN_ERROR_BEEP_MS + 100L)
}
