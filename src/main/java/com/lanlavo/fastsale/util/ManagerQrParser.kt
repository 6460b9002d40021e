package com.lanlavo.fastsale.util

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Чете адреса на Мениджъра от QR кода му: JSON с `ip`/`manager_ip` и `port`/`manager_port`,
 * или адрес `http://хост:порт/...`, `хост:порт`, `хост` (порт по подразбиране 18701).
 */
object ManagerQrParser {
    data class Result(val managerIp: String, val managerPort: String)

    private const val DEFAULT_PORT = "18701"
    private val hostRegex = Regex("^[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?$")

    /** Null when the text holds no usable host, or its port is not 1..65535. */
    fun parse(raw: String?): Result? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        if (text.startsWith("{")) {
            val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return null
            val host = json.string("manager_ip") ?: json.string("ip") ?: return null
            val port = json.string("manager_port") ?: json.string("port") ?: DEFAULT_PORT
            return validated(host, port)
        }
        val withoutScheme = text.substringAfter("://")
        val authority = withoutScheme.substringBefore('/').substringBefore('?')
        val host = authority.substringBefore(':')
        val port = if (':' in authority) authority.substringAfter(':') else DEFAULT_PORT
        return validated(host, port)
    }

    private fun JsonObject.string(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }

    private fun validated(host: String, port: String): Result? {
        val h = host.trim()
        val p = port.trim()
        if (!hostRegex.matches(h)) return null
        val portNumber = p.toIntOrNull() ?: return null
        if (portNumber !in 1..65535) return null
        return Result(h, portNumber.toString())
    }
}
