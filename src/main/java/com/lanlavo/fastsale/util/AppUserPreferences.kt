/*
 * Keeps user settings in one private SharedPreferences file and, at startup, copies values once
 * from an older file named "app_settings". ensureOnAppStart runs two one-shot migrations in order.
 * Each one is guarded by its own marker flag in the destination file, so later launches skip it.
 * The write helpers use the same file and commit synchronously.
 */
package com.lanlavo.fastsale.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Единственото хранилище за **настройки на потребителя** (вкл. драфти и локални превключватели).
 *
 * Използвай само [prefs].
 */
object AppUserPreferences {
    const val PREFS_NAME = "fastsale_user_settings"
    private const val KEY_MIGRATED_FROM_APP_SETTINGS = "migrated_from_app_settings_v1"
    private const val KEY_MIGRATED_PRINT_KEYS_V2 = "migrated_print_keys_v2"

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun legacyAppSettings(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * Call this before reading migrated keys, since until it runs those reads return defaults. The
     * first step overwrites listed keys in the destination. The second step only fills print keys
     * that are still absent.
     */
    fun ensureOnAppStart(context: Context) {
        migrateFromAppSettingsIfNeeded(context)
        migratePrintKeysFromLegacyIfNeeded(context)
    }

    private fun migrateFromAppSettingsIfNeeded(context: Context) {
        val dest = prefs(context)
        // The marker makes the copy happen at most once, so values edited after migration are
        // never replaced by legacy ones.
        if (dest.getBoolean(KEY_MIGRATED_FROM_APP_SETTINGS, false)) return
        val src = legacyAppSettings(context)
        val ed = dest.edit()
        val keys = listOf(
            "scanner_input_mode",
            "scanner_bt_address", "scanner_bt_name",
            "scanner_default_qty_one",
            "item_picker_search_filter_locked",
            "app_theme_mode",
            "print_order_enabled",
            "default_printer_id", "registration_json", "saved_printers_json", "fiscal_device_config_json"
        )
        // Each listed key is copied with its stored type. A value of any other type, such as a
        // string set, is skipped without notice.
        for (k in keys) {
            // A key missing from the legacy file is skipped rather than written as a default.
            val t = src.all[k] ?: continue
            when (t) {
                is String -> ed.putString(k, t)
                is Boolean -> ed.putBoolean(k, t)
                is Int -> ed.putInt(k, t)
                is Long -> ed.putLong(k, t)
                is Float -> ed.putFloat(k, t)
            }
        }
        for ((k, v) in src.all) {
            // Prefixed keys carry a variable suffix, so they are found by scanning the whole
            // legacy map. Only String and Boolean values are copied.
            if (k.startsWith("op_mi_draft_") || k.startsWith("op_auto_qty_one_")) {
                when (v) {
                    is String -> ed.putString(k, v)
                    is Boolean -> ed.putBoolean(k, v)
                }
            }
        }
        // The marker is written in the same commit as the copied values, so both are saved
        // together.
        ed.putBoolean(KEY_MIGRATED_FROM_APP_SETTINGS, true).commit()
    }

    /** Префикси на „печат при запис“-превключвателите. */
    private val PRINT_KEY_PREFIXES: List<String> = listOf(
        "print_on_save_",
        "fiscal_print_on_save_"
    )

    /**
     * Еднократно копира булевите ключове от `app_settings`, които започват с някой от
     * [PRINT_KEY_PREFIXES], в [prefs], ако там още ги няма.
     */
    private fun migratePrintKeysFromLegacyIfNeeded(context: Context) {
        val dest = prefs(context)
        if (dest.getBoolean(KEY_MIGRATED_PRINT_KEYS_V2, false)) return
        val legacy = legacyAppSettings(context)
        val ed = dest.edit()
        for ((key, value) in legacy.all) {
            if (value !is Boolean) continue
            for (p in PRINT_KEY_PREFIXES) {
                if (key.startsWith(p)) {
                    // A value already in the destination wins. For example, print_on_save_x set to
                    // false there stays false even if the legacy file holds true.
                    if (!dest.contains(key)) {
                        ed.putBoolean(key, value)
                    }
                    // Stops at the first matching prefix so each key is handled once.
                    break
                }
            }
        }
        ed.putBoolean(KEY_MIGRATED_PRINT_KEYS_V2, true).commit()
    }

    /**
     * commit writes synchronously on the calling thread, so the value is on disk when the call
     * returns.
     */
    fun putString(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).commit()
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).commit()
    }
}
