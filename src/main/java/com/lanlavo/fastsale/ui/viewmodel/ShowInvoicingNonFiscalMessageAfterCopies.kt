/*
 * Shows the given message text unchanged in a short toast, with no prefix added.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.widget.Toast

/** Съобщение при печат на копия. */
private fun showInvoicingNonFiscalMessageAfterCopies(ctx: Context, msg: String) {
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}
