package com.lanlavo.fastsale.util

import android.content.Context

/**
 * Режим на връзка, избран от потребителя: онлайн (по подразбиране) или изрично офлайн.
 * В изричен офлайн режим приложението работи от локалните данни и не вика Мениджъра сам.
 */
object OfflineConnectionMode {
    const val PREF_KEY = "connection_mode"
    const val ONLINE = "online"
    const val OFFLINE = "offline"

    /** The stored mode; anything but [OFFLINE] reads as [ONLINE]. Sent as X-Client-Connection-Mode. */
    fun get(context: Context): String =
        if (AppUserPreferences.prefs(context).getString(PREF_KEY, ONLINE) == OFFLINE) OFFLINE else ONLINE

    fun isExplicitOffline(context: Context): Boolean = get(context) == OFFLINE
}
