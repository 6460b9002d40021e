/*
 * Shows a fixed short toast for a printed fiscal receipt, switching to the main dispatcher so
 * suspend callers on any dispatcher can use it.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showFiscalPrintedToast(context: Context) {
    withContext(Dispatchers.Main) {
        Toast.makeText(
            context,
            "Фискален бон отпечатан. ECR запис в опашката за sync.",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
