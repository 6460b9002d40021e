/*
 * Shows a long toast with the text FiscalErrorMessages builds from the error, switching to the
 * main dispatcher so suspend callers on any dispatcher can use it.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.widget.Toast
import com.lanlavo.fiscal.FiscalErrorMessages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun showFiscalErrorToast(context: Context, err: Throwable) {
    withContext(Dispatchers.Main) {
        Toast.makeText(context, FiscalErrorMessages.userMessage(err), Toast.LENGTH_LONG).show()
    }
}
