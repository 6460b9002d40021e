/*
 * Shows the caller's message text unchanged in a short toast.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.widget.Toast

internal fun showInvoicingNonFiscalMessage(ctx: Context, msg: String) {
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}
