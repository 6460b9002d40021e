package com.lanlavo.fastsale.ui.screens

import android.content.SharedPreferences

/**
 * Both keys are written in one synchronous commit() before the dialog closes, so the saved name
 * and address always change together. UI state is updated first, then both keys are saved, and
 * the dialog closes last. The scanner row and its radio button both use this action.
 */
internal class SelectScannerAction(
    private val name: String,
    private val mac: String,
    private val userPrefs: SharedPreferences,
    private val scannerBtNameDelegate: androidx.compose.runtime.MutableState<String>,
    private val scannerBtAddressDelegate: androidx.compose.runtime.MutableState<String>,
    private val showScannerBtDialogDelegate: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scannerBtNameDelegate.value = name
        scannerBtAddressDelegate.value = mac
        userPrefs.edit().putString("scanner_bt_name", name).putString("scanner_bt_address", mac).commit()
        showScannerBtDialogDelegate.value = false
    }
}
