package com.lanlavo.fastsale.util

import android.content.SharedPreferences

/** Контролите, които Мениджърът е забранил за текущия потребител (от bootstrap конфигурацията). */
object OperationPermissions {
    private const val KEY_BLOCKED_CONTROLS = "blocked_controls"

    fun storeBlockedControls(prefs: SharedPreferences, blockedControls: List<String>) {
        prefs.edit()
            .putString(KEY_BLOCKED_CONTROLS, blockedControls.joinToString(",") { it.trim() })
            .apply()
    }
}
