/*
 * Stores the chosen destination object and partner for transfer requests as id/name pairs in the
 * app's shared user preferences. Readers take a SharedPreferences, so one instance can serve
 * several reads, while writers take a Context and go through prefs. Setters write with commit, so
 * the values are persisted when they return. The clear methods use apply and finish in the
 * background.
 */
package com.lanlavo.fastsale.util

import android.content.Context
import android.content.SharedPreferences
import com.lanlavo.fastsale.data.model.LocationDTO
import com.lanlavo.fastsale.data.model.PartnerDTO

/** Настройки за „Заявка за прехвърляне“: получател и партньор. */
object TransferRequestPreferences {
    const val PREF_DEST_OBJECT_ID = "transfer_request_dest_object_id"
    const val PREF_DEST_OBJECT_NAME = "transfer_request_dest_object_name"
    const val PREF_PARTNER_ID = "transfer_request_partner_id"
    const val PREF_PARTNER_NAME = "transfer_request_partner_name"

    fun prefs(context: Context): SharedPreferences = AppUserPreferences.prefs(context)

    /**
     * An unset id reads as -1, and configured means an id above zero, so a stored 0 also counts as
     * not configured.
     */
    fun destObjectId(prefs: SharedPreferences): Int = prefs.getInt(PREF_DEST_OBJECT_ID, -1)

    /**
     * A missing or null value becomes an empty string, and the name is trimmed both here and when
     * it is saved.
     */
    fun destObjectName(prefs: SharedPreferences): String =
        prefs.getString(PREF_DEST_OBJECT_NAME, "")?.trim().orEmpty()

    fun isDestConfigured(prefs: SharedPreferences): Boolean = destObjectId(prefs) > 0

    fun setDestination(context: Context, location: LocationDTO) {
        prefs(context).edit()
            .putInt(PREF_DEST_OBJECT_ID, location.id)
            .putString(PREF_DEST_OBJECT_NAME, location.name.trim())
            .commit()
    }

    fun clearDestination(context: Context) {
        prefs(context).edit()
            .remove(PREF_DEST_OBJECT_ID)
            .remove(PREF_DEST_OBJECT_NAME)
            .apply()
    }

    fun partnerId(prefs: SharedPreferences): Int = prefs.getInt(PREF_PARTNER_ID, -1)

    fun partnerName(prefs: SharedPreferences): String =
        prefs.getString(PREF_PARTNER_NAME, "")?.trim().orEmpty()

    fun isPartnerConfigured(prefs: SharedPreferences): Boolean = partnerId(prefs) > 0

    fun setPartner(context: Context, partner: PartnerDTO) {
        prefs(context).edit()
            .putInt(PREF_PARTNER_ID, partner.id)
            .putString(PREF_PARTNER_NAME, partner.company.trim())
            .commit()
    }

    fun clearPartner(context: Context) {
        prefs(context).edit()
            .remove(PREF_PARTNER_ID)
            .remove(PREF_PARTNER_NAME)
            .apply()
    }
}
