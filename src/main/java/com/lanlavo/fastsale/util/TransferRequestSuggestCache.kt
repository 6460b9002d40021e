/*
 * Keeps a single JSON copy of the last transfer request suggestion in the shared user preferences,
 * so each save replaces whatever object pair was stored before.
 */
package com.lanlavo.fastsale.util

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.TransferRequestSuggestDTO

/**
 * Локален кеш на последното предложение за заявка за прехвърляне (Gson JSON).
 */
object TransferRequestSuggestCache {

    private const val PREF_JSON = "transfer_request_suggest_cache_json"

    private val gson = Gson()

    fun save(context: Context, suggest: TransferRequestSuggestDTO) {
        // Suggestions without positive work and source object ids are not cached, and the previous
        // entry stays in place.
        if (suggest.workObjectId <= 0 || suggest.sourceObjectId <= 0) return
        AppUserPreferences.prefs(context).edit()
            .putString(PREF_JSON, gson.toJson(suggest))
            .apply()
    }

    fun load(
        context: Context,
        workObjectId: Int,
        sourceObjectId: Int,
        analysisDays: Int = 30
    ): TransferRequestSuggestDTO? {
        val raw = AppUserPreferences.prefs(context).getString(PREF_JSON, null)?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // runCatching swallows malformed JSON, which then reads as no cache. A stored suggestion
        // for a different object pair is also rejected.
        val suggest = runCatching { gson.fromJson(raw, TransferRequestSuggestDTO::class.java) }
            .getOrNull() ?: return null
        if (suggest.workObjectId != workObjectId || suggest.sourceObjectId != sourceObjectId) return null
        if (suggest.analysisDays != analysisDays) {
            // различен период на анализ не отхвърля кеша
        }
        return suggest
    }

}
