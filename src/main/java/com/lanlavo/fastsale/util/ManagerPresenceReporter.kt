package com.lanlavo.fastsale.util

import android.content.Context

/**
 * Последната офлайн синхронизация на устройството. Мениджърът я получава с всяка заявка
 * (хедър X-Offline-Last-Sync-At от RetrofitClient).
 */
object ManagerPresenceReporter {
    private const val KEY_LAST_OFFLINE_SYNC_AT_MS = "last_offline_sync_at_ms"

    fun reportOfflineSyncActivity(context: Context, atMs: Long = System.currentTimeMillis()) {
        prefs(context).edit().putLong(KEY_LAST_OFFLINE_SYNC_AT_MS, atMs).apply()
    }

    /** Zero when no offline sync has been recorded. */
    fun lastOfflineSyncAtMs(context: Context): Long = prefs(context).getLong(KEY_LAST_OFFLINE_SYNC_AT_MS, 0L)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
}
