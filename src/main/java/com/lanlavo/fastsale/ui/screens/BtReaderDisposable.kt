/*
 * Wraps a Bluetooth SPP barcode reader in a Compose dispose result, so disposing the effect stops
 * the reader.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.lanlavo.fastsale.device.BluetoothSppBarcodeReader

internal fun btReaderDisposable(btReader: BluetoothSppBarcodeReader): DisposableEffectResult =
    object : DisposableEffectResult {
    override fun dispose() {
        btReader.stop()
    }
}
