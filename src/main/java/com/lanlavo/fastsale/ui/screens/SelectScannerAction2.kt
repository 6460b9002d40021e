package com.lanlavo.fastsale.ui.screens

import android.content.SharedPreferences

internal class SelectScannerAction2(
    private val name: String,
    private val mac: String,
    private val userPrefs: SharedPreferences,
    private val scannerBtNameDelegate: androidx.compose.runtime.MutableState<String>,
    private val scannerBtAddressDelegate: androidx.compose.runtime.MutableState<String>,
    private val showScannerBtDialogDelegate: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // UI state is updated first, then both keys are saved in one synchronous commit(), and the
        // dialog closes last.
        scannerBtNameDelegate.value = name
        scannerBtAddressDelegate.value = mac
        userPrefs.edit().putString("scanner_bt_name", name).putString("scanner_bt_address", mac).commit()
        showScannerBtDialogDelegate.value = false
    }
}
