package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.widget.Toast

/**
 * The message is shown unchanged; like all toasts, call on a Looper thread.
 */
internal suspend fun showMessageToast(ctx: Context, message: String) {
    Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
}
