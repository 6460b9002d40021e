/*
 * Shows a short toast with fixed storno text on the given context.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.widget.Toast

internal suspend fun showFiscalStornoPrinted(ctx: Context) {
    Toast.makeText(ctx, "Сторно фискален бон…", Toast.LENGTH_SHORT).show()
}
