/*
 * Wraps a Bluetooth barcode reader as a DisposableEffect result, so leaving the composition stops
 * the reader.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.lanlavo.fastsale.device.BluetoothSppBarcodeReader

/** Результат `DisposableEffect`: останавливает Bluetooth-сканер. */
class BluetoothReaderDisposer(
    private val btReader: BluetoothSppBarcodeReader,
) : DisposableEffectResult {
    override fun dispose() {
        btReader.stop()
    }
}
