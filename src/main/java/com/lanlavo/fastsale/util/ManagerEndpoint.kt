package com.lanlavo.fastsale.util

import android.content.Context

/**
 * Адресът на Мениджъра от настройките (`manager_ip` / `manager_port` в app_settings).
 */
data class ManagerEndpoint(val ip: String, val port: String) {

    /** Base URL за Retrofit, напр. http://10.0.0.5:18701/ */
    val baseUrl: String
        get() = "http://$ip:$port/"

    companion object {
        const val DEFAULT_PORT = "18701"

        /** A blank port falls back to [DEFAULT_PORT]; both values are trimmed. */
        fun fromPrefs(context: Context): ManagerEndpoint {
            val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            val ip = prefs.getString("manager_ip", "")?.trim().orEmpty()
            val port = prefs.getString("manager_port", DEFAULT_PORT)?.trim().orEmpty().ifEmpty { DEFAULT_PORT }
            return ManagerEndpoint(ip, port)
        }
    }
}
