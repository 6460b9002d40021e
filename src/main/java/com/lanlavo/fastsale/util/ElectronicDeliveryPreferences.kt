/*
 * Keeps the electronic delivery switch and the chosen partner ids in the shared app preferences,
 * with the ids written as a sorted JSON array string. togglePartner reads, changes and rewrites
 * that array. isPartnerEnabled needs both the switch and membership in it.
 */
package com.lanlavo.fastsale.util

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray

/**
 * Налаштування електронної доставки: прапорець увімкнення та список id партнерів.
 */
object ElectronicDeliveryPreferences {

    private const val PREF_ENABLED = "electronic_delivery_enabled"
    private const val PREF_PARTNER_IDS = "electronic_delivery_partner_ids_json"

    fun prefs(context: Context): SharedPreferences = AppUserPreferences.prefs(context)

    fun isEnabled(prefs: SharedPreferences): Boolean = prefs.getBoolean(PREF_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit { putBoolean(PREF_ENABLED, enabled) }
    }

    fun partnerIds(prefs: SharedPreferences): Set<Int> {
        // A missing value parses as an empty array, and text that isn't a JSON array throws and
        // yields an empty set. Entries that are zero, negative or not numbers are dropped, so
        // "[3,0,\"x\"]" gives {3}.
        val raw = prefs.getString(PREF_PARTNER_IDS, "[]") ?: ""
        return runCatching {
            val arr = JSONArray(raw)
            buildSet {
                for (i in 0 until arr.length()) {
                    val v = arr.optInt(i, 0)
                    if (v > 0) add(v)
                }
            }
        }.getOrDefault(emptySet())
    }

    fun setPartnerIds(context: Context, ids: Set<Int>) {
        val arr = JSONArray()
        // Ids are sorted before writing, so {5, 2} is stored as "[2,5]".
        ids.sorted().forEach { arr.put(it) }
        prefs(context).edit { putString(PREF_PARTNER_IDS, arr.toString()) }
    }

    fun togglePartner(context: Context, partnerId: Int, enabled: Boolean) {
        // Ids of zero or below are ignored, matching what partnerIds would drop on reading.
        if (partnerId <= 0) return
        val next = partnerIds(prefs(context)).toMutableSet()
        if (enabled) next.add(partnerId) else next.remove(partnerId)
        setPartnerIds(context, next)
    }

    fun isPartnerEnabled(context: Context, partnerId: Int): Boolean {
        val p = prefs(context)
        // True when the feature is on and the partner is one of the chosen ones.
        if (!isEnabled(p)) return false
        if (partnerId <= 0) return false
        return partnerId in partnerIds(p)
    }
}
