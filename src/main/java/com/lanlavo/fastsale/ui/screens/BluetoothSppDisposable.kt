/*
 * Lets a Compose DisposableEffect stop the Bluetooth SPP barcode reader when the effect leaves
 * composition or restarts.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.lanlavo.fastsale.device.BluetoothSppBarcodeReader

class BluetoothSppDisposable(
    private val reader: BluetoothSppBarcodeReader
) : DisposableEffectResult {
    // Stops the Bluetooth SPP reader.
    override fun dispose() { reader.stop() }
}
