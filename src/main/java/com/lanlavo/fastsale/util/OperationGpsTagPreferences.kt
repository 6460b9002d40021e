package com.lanlavo.fastsale.util

import android.content.Context

/** Превключвател „GPS таг“: дописва координатите в бележката на документа при запис. */
object OperationGpsTagPreferences {
    private const val KEY_ENABLED = "operation_gps_tag_enabled"

    fun isEnabled(context: Context): Boolean =
        AppUserPreferences.prefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        AppUserPreferences.putBoolean(context, KEY_ENABLED, enabled)
    }
}
