package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson

/**
 * Отметки на стоки по партньор (71 = любима, 72 = избор) и поредност/количества, пазени на
 * телефона за офлайн работа.
 */
object OfflinePartnerMarkersCache {

    private const val PREFS = "offline_partner_markers"
    private const val KEY_PREFIX = "partner_"

    data class Snapshot(
        val markers: Map<Int, Int> = emptyMap(),
        val quantities: Map<Int, Double> = emptyMap(),
    )

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** A partner never cached, or unreadable JSON, gives an empty snapshot. */
    fun read(context: Context, partnerId: Int): Snapshot {
        val json = prefs(context).getString(KEY_PREFIX + partnerId, null) ?: return Snapshot()
        return runCatching { Gson().fromJson(json, Snapshot::class.java) }.getOrNull()
            // Gson leaves fields missing from the JSON as null despite their Kotlin types.
            ?.let { Snapshot(it.markers ?: emptyMap(), it.quantities ?: emptyMap()) }
            ?: Snapshot()
    }

    fun saveSnapshot(context: Context, partnerId: Int, snapshot: Snapshot) {
        prefs(context).edit().putString(KEY_PREFIX + partnerId, Gson().toJson(snapshot)).apply()
    }

    fun cachedPartnerIds(context: Context): List<Int> =
        prefs(context).all.keys.mapNotNull { it.removePrefix(KEY_PREFIX).toIntOrNull() }.filter { it > 0 }

    /**
     * Same rules as a pending favourite on the server snapshot: adding never overwrites a 72
     * marker, removing drops only a 71 marker.
     */
    fun toggleFavorite(context: Context, partnerId: Int, goodId: Int, favorite: Boolean): Snapshot {
        val current = read(context, partnerId)
        val markers = current.markers.toMutableMap()
        val quantities = current.quantities.toMutableMap()
        if (favorite) {
            if (markers[goodId] != 72) {
                markers[goodId] = 71
                quantities[goodId] = 0.0
            }
        } else if (markers[goodId] == 71) {
            markers.remove(goodId)
            quantities.remove(goodId)
        }
        val next = Snapshot(markers, quantities)
        saveSnapshot(context, partnerId, next)
        return next
    }
}
