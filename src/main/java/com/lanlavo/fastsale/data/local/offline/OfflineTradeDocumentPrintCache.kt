/*
 * Keeps the ESC/POS print bytes of trade documents, protocols and credit notes for reprinting, as
 * Base64 entries in one JSON map stored under a single SharedPreferences key. Each entry is keyed
 * by operation type, document number and kind. Both save and readPayload first run online
 * retention, which drops entries saved before the report-period cutoff unless the app is in
 * explicit offline mode. Every change loads the whole map, edits it and writes it back in full.
 * Lookups match on document number, a compatible operation type and kind, trying the primary kind
 * first and then the fallback kinds.
 */
package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.util.OfflineConnectionMode
import java.time.LocalDate
import java.time.ZoneId

/**
 * Кеш за препечат на фактура/протокол/кредитно известие.
 * При онлайн режим записите се пазят макс 7 дни (последен отчетен период); при «офлайн» не се чистят.
 */
object OfflineTradeDocumentPrintCache {

    /**
     * The whole cache is this one JSON string in the "app_settings" preferences; clearAll removes
     * only this key and leaves other settings untouched.
     */
    private const val PREF_KEY = "offline_trade_document_prints_json"

    /** Пазене на онлайн фактури/протоколи (дни назад). */
    const val ONLINE_RETENTION_DAYS = 7

    const val KIND_TRADE = "trade"
    const val KIND_PROTOCOL = "protocol"
    const val KIND_CREDIT = "credit"

    data class Payload(
        val original: ByteArray,
        val copy: ByteArray? = null
    )

    data class Entry(
        val operationType: Int,
        val documentNumber: Int,
        val escPosBase64: String,
        val savedAtEpochMs: Long = System.currentTimeMillis(),
        /** trade | protocol | credit */
        val kind: String? = KIND_TRADE,
        /** Копие на разпечатката (Base64), ако има. */
        val escPosCopyBase64: String? = null
    )

    /**
     * For example, operation 2, number 15 and kind "protocol" give "2:15:protocol", so saving the
     * same triple again overwrites the earlier entry.
     */
    private fun cacheKey(operationType: Int, documentNumber: Int, kind: String) =
        "$operationType:$documentNumber:$kind"

    /**
     * A null or blank kind counts as trade, matching how save normalises kind.
     */
    private fun kindOf(entry: Entry): String =
        entry.kind?.trim()?.takeIf { it.isNotEmpty() } ?: KIND_TRADE

    /** Начало на текущия отчетен период (днес − 6 дни, 00:00 локално). */
    fun reportPeriodCutoffEpochMs(): Long =
        LocalDate.now()
            .minusDays((ONLINE_RETENTION_DAYS - 1).toLong())
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()

    /**
     * Returns how many entries were removed, and writes only if at least one was removed.
     */
    fun purgeOlderThanReportPeriod(context: Context): Int {
        val cutoff = reportPeriodCutoffEpochMs()
        val before = readAll(context)
        if (before.isEmpty()) return 0
        // An entry saved exactly at the cutoff, local midnight six days ago, is kept.
        val next = before.filterValues { it.savedAtEpochMs >= cutoff }
        if (next.size == before.size) return 0
        writeAll(context, next)
        return before.size - next.size
    }

    private fun applyOnlineRetention(context: Context) {
        if (OfflineConnectionMode.isExplicitOffline(context)) return
        purgeOlderThanReportPeriod(context)
    }

    fun save(
        context: Context,
        operationType: Int,
        documentNumber: Int,
        escPos: ByteArray,
        kind: String = KIND_TRADE,
        escPosCopy: ByteArray? = null
    ) {
        // A non-positive number or empty print data is ignored, and retention is not run either.
        if (documentNumber <= 0 || escPos.isEmpty()) return
        applyOnlineRetention(context)
        val k = kind.trim().takeIf { it.isNotEmpty() } ?: KIND_TRADE
        val all = readAll(context)
        val key = cacheKey(operationType, documentNumber, k)
        // An empty copy array is stored as null, not as an empty string.
        val copyBase64 = escPosCopy
            ?.takeIf { it.isNotEmpty() }
            ?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
        // savedAtEpochMs takes the current time, so resaving a document restarts its retention
        // window.
        all[key] = Entry(
            operationType = operationType,
            documentNumber = documentNumber,
            escPosBase64 = Base64.encodeToString(escPos, Base64.NO_WRAP),
            kind = k,
            escPosCopyBase64 = copyBase64
        )
        writeAll(context, all)
    }

    fun readBytes(context: Context, operationType: Int, documentNumber: Int): ByteArray? =
        readPayload(context, operationType, documentNumber, KIND_TRADE)?.original

    fun readPayload(
        context: Context,
        operationType: Int,
        documentNumber: Int,
        kind: String = KIND_TRADE,
        fallbackKinds: List<String> = emptyList()
    ): Payload? {
        if (documentNumber <= 0) return null
        applyOnlineRetention(context)
        val primary = kind.trim().takeIf { it.isNotEmpty() } ?: KIND_TRADE
        // Fallback kinds are used as given, without trimming or blank-to-trade mapping.
        val orderedKinds = buildList {
            add(primary)
            addAll(fallbackKinds)
        }
        val entries = readAll(context).values
        for (k in orderedKinds) {
            // If several entries match, the first in map order wins; operation types 2 and 16
            // match each other, for example.
            val found = entries.firstOrNull {
                it.documentNumber == documentNumber &&
                    operationTypesCompatible(it.operationType, operationType) &&
                    kindOf(it) == k
            } ?: continue
            // An original that cannot be decoded, or decodes to nothing, moves on to the next
            // kind. A copy that fails to decode only yields a null copy.
            val original = decode(found.escPosBase64) ?: continue
            return Payload(
                original = original,
                copy = found.escPosCopyBase64?.let { decode(it) }
            )
        }
        return null
    }

    fun clearAll(context: Context) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .remove(PREF_KEY)
            .apply()
    }

    private fun decode(b64: String): ByteArray? =
        runCatching { Base64.decode(b64, Base64.DEFAULT) }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }

    /**
     * Example: 1102 reduces to base 2 and 1016 to base 16, and both bases are sale types, so they
     * are compatible.
     */
    private fun operationTypesCompatible(a: Int, b: Int): Boolean {
        if (a == b) return true
        val ba = baseOperationType(a)
        val bb = baseOperationType(b)
        if (ba == bb) return true
        return isSaleOperationType(ba) && isSaleOperationType(bb)
    }

    private fun baseOperationType(op: Int): Int {
        var x = op
        // Subtracts 1000 while the value is at least 1000, then 100 at a time. For example, 2305
        // becomes 1305, then 305, 205, 105 and 5. Values under 100, including negatives, are
        // returned unchanged.
        while (x >= 100) {
            x -= if (x >= 1000) 1000 else 100
        }
        return x
    }

    private fun isSaleOperationType(op: Int): Boolean = op == 2 || op == 16

    private fun readAll(context: Context): MutableMap<String, Entry> {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val json = prefs.getString(PREF_KEY, null)?.trim().orEmpty()
        if (json.isEmpty()) return mutableMapOf()
        // Malformed JSON yields an empty map, and the next write then replaces the stored string.
        return runCatching {
            val type = object : TypeToken<Map<String, Entry>>() {}.type
            Gson().fromJson<Map<String, Entry>>(json, type).orEmpty().toMutableMap()
        }.getOrElse { mutableMapOf() }
    }

    private fun writeAll(context: Context, map: Map<String, Entry>) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_KEY, Gson().toJson(map))
            .apply()
    }
}
