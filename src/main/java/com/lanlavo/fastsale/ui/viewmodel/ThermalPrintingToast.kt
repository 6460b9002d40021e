/*
 * Shows a short "printing" toast on the main dispatcher, so callers running on IO threads can
 * invoke it directly.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showThermalPrintingToast(ctx: Context) {
    withContext(Dispatchers.Main) {
        Toast.makeText(ctx, "Принтиране…", Toast.LENGTH_SHORT).show()
    }
}
