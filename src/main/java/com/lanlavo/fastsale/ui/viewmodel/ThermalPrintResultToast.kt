/*
 * Reports a thermal print outcome as a short toast on the main dispatcher. A null error means
 * success; any other value is logged as a warning and appended to the failure toast.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showThermalPrintResult(ctx: Context, err: String?) {
    withContext(Dispatchers.Main) {
        if (err == null) {
            Toast.makeText(ctx, "Успешен печат", Toast.LENGTH_SHORT).show()
        } else {
            Log.w("FastOrderPrint", err)
            Toast.makeText(ctx, "Грешка при печат: $err", Toast.LENGTH_SHORT).show()
        }
    }
}
