/*
 * Links Compose screens to CameraHardwareButtonBridge in two ways: an effect that keeps one
 * callback registered while enabled, and a modifier that consumes matching volume key events
 * before child composables get them.
 */
package com.lanlavo.fastsale.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.composed
import com.lanlavo.fastsale.util.CameraHardwareButtonBridge

/**
 * Пока [enabled], регистрирует обработчик в [CameraHardwareButtonBridge] и снимает его при уходе из композиции.
 */
@Composable
fun CameraHardwareScanTriggerEffect(
    enabled: Boolean,
    onScan: () -> Unit,
) {
    // Holds the newest onScan, so a recomposition with a new lambda reaches the bridge without
    // registering again.
    val latest by rememberUpdatedState(onScan)
    DisposableEffect(enabled) {
        if (!enabled) {
            return@DisposableEffect onDispose { }
        }
        // The returned id is the only handle for removing this callback, both on dispose and when
        // enabled changes.
        val registrationId = CameraHardwareButtonBridge.register { latest() }
        onDispose {
            CameraHardwareButtonBridge.unregister(registrationId)
        }
    }
}

/**
 * Перехватывает настроенную клавишу громкости через **onPreviewKeyEvent** и запускает сканирование камерой.
 */
fun Modifier.cameraHardwareVolumeScanKeyHandler(
    enabled: Boolean,
    onLaunchCameraScan: () -> Unit,
): Modifier = composed {
    if (!enabled) return@composed this
    val context = LocalContext.current
    val launch = rememberUpdatedState(onLaunchCameraScan)
    this.onPreviewKeyEvent { event ->
        if (!CameraHardwareButtonBridge.matchesConfiguredVolumeKey(context, event.nativeKeyEvent)) {
            return@onPreviewKeyEvent false
        }
        launch.value()
        // Returning true consumes the event, so the matching key goes no further.
        true
    }
}
