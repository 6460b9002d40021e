package com.lanlavo.fastsale.util

import android.content.Context

/** POS режим на продажбата: след запис веднага започва нова продажба за последния партньор. */
object SalePosModePreferences {
    private const val KEY_ENABLED = "sale_pos_mode_enabled"
    private const val KEY_LAST_PARTNER_ID = "sale_pos_last_partner_id"
    private const val KEY_LAST_PARTNER_NAME = "sale_pos_last_partner_name"

    fun isEnabled(context: Context): Boolean =
        AppUserPreferences.prefs(context).getBoolean(KEY_ENABLED, false)

    fun setLastPartner(context: Context, partnerId: Int, partnerName: String?) {
        AppUserPreferences.prefs(context).edit()
            .putInt(KEY_LAST_PARTNER_ID, partnerId)
            .putString(KEY_LAST_PARTNER_NAME, partnerName.orEmpty())
            .commit()
    }
}
