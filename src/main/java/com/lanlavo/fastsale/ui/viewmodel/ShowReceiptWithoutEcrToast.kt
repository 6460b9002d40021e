/*
 * Shows a fixed long toast for a receipt without an ECR number, switching to the main dispatcher
 * so suspend callers on any dispatcher can use it.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showReceiptWithoutEcrToast(context: Context) {
    withContext(Dispatchers.Main) {
        Toast.makeText(
            context,
            "Бонът е отпечатан, но липсва номер за ECR запис.",
            Toast.LENGTH_LONG,
        ).show()
    }
}
