/*
 * Keeps a device-side copy of master data for offline work. Lists are stored as Gson JSON strings
 * in the "app_settings" SharedPreferences, and stock quantities and lots are stored in Room tables
 * reached through offlineStoreDao. applySyncPack is the main entry point: it pins the store into
 * Room first, verifying and retrying once, then writes every other list in one committed editor,
 * then rebuilds the in-memory price rules. Each method that writes the rules JSON ends with
 * onPriceRulesDiskChanged, so the volatile rules cache and the interpreter's prepared rules are
 * reloaded together. Every store accessor first runs a one-time switch that empties the legacy
 * "offline_store" preferences file and records a flag in "offline_store_meta".
 */
package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.GoodsGroupDTO
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.LocationDTO
import com.lanlavo.fastsale.data.model.OfflineAcctCounterDTO
import com.lanlavo.fastsale.data.model.OfflinePriceRuleDTO
import com.lanlavo.fastsale.data.model.OfflineSyncPackDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PartnersGroupDTO
import com.lanlavo.fastsale.data.model.PendingOfflineSalePriceUpdateDTO
import com.lanlavo.fastsale.data.model.PriceRulesActiveCacheDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.data.model.SettlementPaymentReportDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.pricing.LivePriceRuleMarkers
import com.lanlavo.fastsale.pricing.OfflinePriceRuleInterpreter
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * Локален кеш при готовност за работа офлайн — прилага sync-pack от сървъра.
 */
object OfflineMasterDataCache {

    /**
     * Unless a comment says otherwise, PREF_ keys name entries in the "app_settings" file. This
     * one holds a plain trimmed currency code, not JSON.
     */
    private const val PREF_BASE_CURRENCY = "offline_base_currency_code"
    /**
     * Holds either an envelope object with "rules" and "fetched_at", or whatever string
     * saveActivePriceRulesJson received. loadActivePriceRulesFromDisk accepts both shapes.
     */
    private const val PREF_OFFLINE_PRICE_RULES_JSON = "offline_price_rules_json"

    /**
     * A list of SessionSettlementEntry. Neither applySyncPack nor clearAllForOnlineMode touches
     * it; only clearSessionSettlementOverlay removes it.
     */
    private const val PREF_SESSION_SETTLEMENT_OVERLAY = "offline_session_settlement_overlay_json"

    private const val PREF_OFFLINE_ITEMS = "offline_items_json"
    private const val PREF_OFFLINE_ITEM_GROUPS = "offline_item_groups_json"
    private const val PREF_OFFLINE_PARTNERS = "offline_partners_json"
    private const val PREF_OFFLINE_PARTNER_GROUPS = "offline_partner_groups_json"
    private const val PREF_OFFLINE_LOCATIONS = "offline_locations_json"
    private const val PREF_OFFLINE_LOCATION_GROUPS = "offline_location_groups_json"
    private const val PREF_OFFLINE_USERS = "offline_users_json"
    private const val PREF_OFFLINE_USER_GROUPS = "offline_user_groups_json"
    /**
     * This key and the lots key below are only ever removed now, because quantities and lots live
     * in Room.
     */
    private const val PREF_OFFLINE_STORE = "offline_store_json"
    private const val PREF_OFFLINE_STORE_LOTS = "offline_store_lots_json"
    private const val PREF_OFFLINE_OPEN_DEBTS = "offline_open_debts_json"
    private const val PREF_OFFLINE_ACCT_COUNTERS_SNAPSHOT = "offline_acct_counters_snapshot_json"
    /**
     * Stored with putBoolean. readNumberByObject returns false while it is unset.
     */
    private const val PREF_OFFLINE_NUMBER_BY_OBJECT = "offline_number_by_object"
    /**
     * A JSON object keyed by client account. JSON object keys are strings, so
     * readPendingSalePriceUpdates converts them back to Int.
     */
    private const val PREF_OFFLINE_PENDING_SALE_PRICE_UPDATES = "offline_pending_sale_price_updates_json"

    /**
     * The name of a separate legacy preferences file, not a key. clearSmallLegacyStorePrefs wipes
     * the whole file.
     */
    private const val PREF_FILE_STORE = "offline_store"

    @Volatile
    private var memoryActivePriceRules: List<OfflinePriceRuleDTO>? = null

    /**
     * Returns null when the key is missing or the stored value is blank after trimming.
     */
    fun readBaseCurrencyCode(context: Context): String? {
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString(PREF_BASE_CURRENCY, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * A blank code is ignored, so this call never clears an existing value. apply() writes
     * asynchronously.
     */
    fun saveBaseCurrencyCode(context: Context, code: String) {
        val t = code.trim()
        if (t.isEmpty()) return
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString(PREF_BASE_CURRENCY, t)
            .apply()
    }

    /**
     * The store is written first. If pinStoreFromPack throws, none of the preference lists below
     * have been changed yet.
     */
    fun applySyncPack(context: Context, pack: OfflineSyncPackDTO) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val gson = Gson()
        // This may throw IllegalStateException after two failed verifications, which aborts the
        // whole sync before any preference is edited.
        pinStoreFromPack(context, pack)
        // The same envelope shape as applyMasterDataRefresh. A null syncedAt becomes an empty
        // "fetched_at".
        val rulesEnvelope = mapOf("rules" to pack.priceRules, "fetched_at" to (pack.syncedAt.orEmpty()))
        // A single editor collects all the keys, so the final commit() writes them to disk as one
        // batch.
        val editor = prefs.edit()
            .putString(PREF_OFFLINE_ITEMS, gson.toJson(pack.items))
            .putString(PREF_OFFLINE_ITEM_GROUPS, gson.toJson(pack.itemGroups))
            .putString(PREF_OFFLINE_PARTNERS, gson.toJson(pack.partners))
            .putString(PREF_OFFLINE_PARTNER_GROUPS, gson.toJson(pack.partnerGroups))
            .putString(PREF_OFFLINE_LOCATIONS, gson.toJson(pack.locations))
            .putString(PREF_OFFLINE_LOCATION_GROUPS, gson.toJson(pack.locationGroups))
            .putString(PREF_OFFLINE_USERS, gson.toJson(pack.users))
            .putString(PREF_OFFLINE_USER_GROUPS, gson.toJson(pack.userGroups))
            // Store cache lives in Room; legacy prefs copies are dropped.
            .remove(PREF_OFFLINE_STORE)
            .remove(PREF_OFFLINE_STORE_LOTS)
            .putString(PREF_OFFLINE_PRICE_RULES_JSON, gson.toJson(rulesEnvelope))
            .putInt("work_mode", pack.workMode)
        // Only a non-blank server value overwrites the stored currency. A blank one leaves the
        // previous code in place.
        if (pack.baseCurrency.isNotBlank()) {
            // Авторитетно от сървъра.
            editor.putString(PREF_BASE_CURRENCY, pack.baseCurrency.trim())
        }
        // commit() is synchronous. A false result is only logged, not thrown, so the rules reload
        // below still runs on whatever is on disk.
        editor
            .putString(PREF_OFFLINE_OPEN_DEBTS, gson.toJson(pack.openDebts))
            .putString(PREF_OFFLINE_ACCT_COUNTERS_SNAPSHOT, gson.toJson(pack.acctCounters))
            .putBoolean(PREF_OFFLINE_NUMBER_BY_OBJECT, pack.numberByObject)
            .let { e -> if (!e.commit()) android.util.Log.e("OfflineSync", "applySyncPack: SharedPreferences.commit() failed") }
        // Drops the memory cache and re-parses the rules just committed.
        onPriceRulesDiskChanged(context)
    }

    /**
     * Записва склада от sync pack и проверява записа; при разминаване опитва още веднъж.
     */
    fun pinStoreFromPack(context: Context, pack: OfflineSyncPackDTO) {
        // Splits the pack's store rows into a per-good quantity map and per-good lot lists, which
        // match the two arguments of replaceStoreAndLots.
        val (expected, lots) = com.lanlavo.fastsale.util.StoreQuantityRules.aggregateStoreRows(pack.store)
        // Logs the raw row count, the count of aggregated goods, and the expected value for good
        // id 1276.
        android.util.Log.i(
            "OfflineSync",
            "pinStoreFromPack: packRows=${pack.store.size} goods=${expected.size} good1276=${expected[1276]}"
        )
        // Each replace clears and refills both Room tables in one transaction, so calling it again
        // with the same data is a full rewrite.
        replaceStoreAndLots(context, expected, lots)
        writeStorePinDebug(context, pack.store.size, expected, "after-replace")
        // Reads the quantities back from Room and compares them to the aggregate. A match ends the
        // method after one write.
        if (verifyStoreAgainstExpected(context, expected)) {
            writeStorePinDebug(context, pack.store.size, expected, "ok")
            return
        }
        // The retry uses the same aggregated data. Only a second mismatch throws.
        android.util.Log.e("OfflineSync", "store verify failed after replace — retry once")
        replaceStoreAndLots(context, expected, lots)
        writeStorePinDebug(context, pack.store.size, expected, "after-retry")
        if (!verifyStoreAgainstExpected(context, expected)) {
            writeStorePinDebug(context, pack.store.size, expected, "FAIL")
            // Nothing catches this here. It propagates out of applySyncPack before the preferences
            // editor is built.
            throw IllegalStateException(
                "Складът не се записа коректно след sync. Опитайте отново (Clean/Rebuild APK ако продължава)."
            )
        }
        writeStorePinDebug(context, pack.store.size, expected, "ok-retry")
    }

    /** Debug файл: files/store_pin_debug.txt. */
    private fun writeStorePinDebug(
        context: Context,
        packRows: Int,
        expected: Map<Int, Double>,
        phase: String
    ) {
        // Any failure while reading the store or writing the file is caught and logged as a
        // warning, so debug output can never abort a sync.
        runCatching {
            val actual = readStoreMap(context)
            fun f(v: Double?) = v?.toString() ?: "null"
            val lots1276 = readStoreLotsByItem(context)[1276].orEmpty()
            val sb = StringBuilder()
            sb.appendLine("phase=$phase")
            sb.appendLine("time=${System.currentTimeMillis()}")
            sb.appendLine("packRows=$packRows")
            sb.appendLine("expectedGoods=${expected.size} actualGoods=${actual.size}")
            sb.appendLine("expected1276=${f(expected[1276])} actual1276=${f(actual[1276])}")
            sb.appendLine("lots1276=${lots1276.joinToString(";") { "${it.quantity}@${it.price}" }}")
            val text = sb.toString()
            // MODE_PRIVATE overwrites the file on each call, so it holds only the latest phase
            // written.
            context.applicationContext.openFileOutput("store_pin_debug.txt", Context.MODE_PRIVATE).use { fos ->
                fos.write(text.toByteArray(Charsets.UTF_8))
            }
            android.util.Log.i("OfflineSync", "store_pin_debug: $phase exp1276=${f(expected[1276])} act1276=${f(actual[1276])}")
        }.onFailure { e ->
            android.util.Log.w("OfflineSync", "store_pin_debug write: ${e.message}")
        }
    }

    /** Проверява дали Room балансите съвпадат с агрегирания sync pack. */
    fun verifyStoreAgainstExpected(context: Context, expected: Map<Int, Double>, absTol: Double = 0.001): Boolean {
        // Expected values are normalized and filtered the same way replaceStoreAndLots filters
        // before inserting. Goods with non-positive ids or non-meaningful quantities are not
        // expected to exist in Room.
        val expectedNorm = com.lanlavo.fastsale.util.StoreQuantityRules.normalizeStoreMap(expected)
            .filterKeys { it > 0 }
            .filterValues { com.lanlavo.fastsale.util.StoreQuantityRules.isMeaningful(it) }
        val actual = readStoreMap(context)
        // The size check catches goods present on only one side. Up to five ids from each side are
        // logged.
        if (expectedNorm.size != actual.size) {
            val onlyExpected = (expectedNorm.keys - actual.keys).take(5)
            val onlyActual = (actual.keys - expectedNorm.keys).take(5)
            android.util.Log.w(
                "OfflineSync",
                "store verify size mismatch expected=${expectedNorm.size} actual=${actual.size} onlyExpected=$onlyExpected onlyActual=$onlyActual"
            )
            return false
        }
        for ((goodId, qty) in expectedNorm) {
            val a = actual[goodId]
            // A missing good or a difference of absTol or more fails. Example: expected 5.0 with
            // actual 5.0004 passes at 0.001; actual 5.002 fails.
            if (a == null || abs(a - qty) >= absTol) {
                android.util.Log.w("OfflineSync", "store verify qty mismatch goodId=$goodId expected=$qty actual=$a")
                return false
            }
        }
        return true
    }

    /**
     * A partial refresh that rewrites only items, item groups, partners, partner groups and price
     * rules. Store, locations, users and debts keep their values, and "fetched_at" becomes the
     * current instant.
     */
    fun applyMasterDataRefresh(
        context: Context,
        items: List<ItemDTO>,
        itemGroups: List<GoodsGroupDTO>,
        partners: List<PartnerDTO>,
        partnerGroups: List<PartnersGroupDTO>,
        priceRules: List<OfflinePriceRuleDTO>
    ) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val gson = Gson()
        val rulesEnvelope = mapOf("rules" to priceRules, "fetched_at" to Instant.now().toString())
        prefs.edit()
            .putString(PREF_OFFLINE_ITEMS, gson.toJson(items))
            .putString(PREF_OFFLINE_ITEM_GROUPS, gson.toJson(itemGroups))
            .putString(PREF_OFFLINE_PARTNERS, gson.toJson(partners))
            .putString(PREF_OFFLINE_PARTNER_GROUPS, gson.toJson(partnerGroups))
            .putString(PREF_OFFLINE_PRICE_RULES_JSON, gson.toJson(rulesEnvelope))
            .commit()
        onPriceRulesDiskChanged(context)
    }

    /**
     * Defaults to "[]" when unset. Unlike the plain list readers, malformed JSON yields an empty
     * list instead of an exception.
     */
    fun readOpenDebts(context: Context): List<com.lanlavo.fastsale.data.model.LocalOpenDebt> {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val json = prefs.getString(PREF_OFFLINE_OPEN_DEBTS, "[]").orEmpty()
        if (json.isBlank()) return emptyList()
        val type = object : com.google.gson.reflect.TypeToken<List<com.lanlavo.fastsale.data.model.LocalOpenDebt>>() {}.type
        return runCatching { Gson().fromJson<List<com.lanlavo.fastsale.data.model.LocalOpenDebt>>(json, type) ?: emptyList() }
            .getOrDefault(emptyList())
    }

    /**
     * Loads from disk once and then returns the same list until invalidatePriceRulesMemory sets
     * the cache back to null.
     */
    fun readActivePriceRules(context: Context): List<OfflinePriceRuleDTO> {
        memoryActivePriceRules?.let { return it }
        val loaded = loadActivePriceRulesFromDisk(context)
        memoryActivePriceRules = loaded
        return loaded
    }

    /** Директен запис на JSON с активните ценови правила. */
    fun saveActivePriceRulesJson(context: Context, bodyJson: String) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString(PREF_OFFLINE_PRICE_RULES_JSON, bodyJson)
            .commit()
        onPriceRulesDiskChanged(context)
    }

    /** Извиква се след всяка промяна на offline_price_rules_json на диск. */
    fun invalidatePriceRulesMemory() {
        memoryActivePriceRules = null
        OfflinePriceRuleInterpreter.invalidatePreparedClassicRules()
    }

    /** Зарежда правилата в RAM и подготвя interpreter-а (без live формули). */
    fun warmPriceRulesMemory(context: Context) {
        // Goes through readActivePriceRules, so it also fills the memory cache.
        val rules = readActivePriceRules(context)
        // Rules whose formula LivePriceRuleMarkers.isLiveFormula reports as live are skipped. Only
        // the others are passed to prepareClassicRules.
        val prepared = rules.mapNotNull { rule ->
            if (LivePriceRuleMarkers.isLiveFormula(rule.formula)) return@mapNotNull null
            OfflinePriceRuleInterpreter.OfflinePriceRuleDef(
                id = rule.id,
                name = rule.name,
                formula = rule.formula,
                priority = rule.priority
            )
        }
        OfflinePriceRuleInterpreter.prepareClassicRules(prepared)
    }

    /**
     * Invalidation must run before warming. Otherwise warm would read the stale cached list
     * instead of reloading from disk.
     */
    private fun onPriceRulesDiskChanged(context: Context) {
        invalidatePriceRulesMemory()
        warmPriceRulesMemory(context)
    }

    /**
     * A missing or blank entry returns an empty list before any parsing.
     */
    private fun loadActivePriceRulesFromDisk(context: Context): List<OfflinePriceRuleDTO> {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val raw = prefs.getString(PREF_OFFLINE_PRICE_RULES_JSON, null)?.trim().orEmpty()
        if (raw.isEmpty()) return emptyList()
        val gson = Gson()
        // First stage: parse the typed envelope. A null parse result or missing rules gives an
        // empty list, not null, so the fallback runs only when Gson throws.
        val fromEnvelope = runCatching {
            gson.fromJson(raw, PriceRulesActiveCacheDTO::class.java)?.rules.orEmpty()
                .map { OfflinePriceRuleDTO(it.id, it.name, it.formula, it.priority) }
        }.getOrNull()
        // Fallback: read a generic map, re-serialize its "rules" value and parse that as a rule
        // list. A missing "rules" yields an empty list, and any exception also yields an empty
        // list.
        val rules: List<OfflinePriceRuleDTO> = fromEnvelope ?: runCatching {
            val m = gson.fromJson<Map<String, Any?>>(raw, object : com.google.gson.reflect.TypeToken<Map<String, Any?>>() {}.type)
                ?: return@runCatching emptyList()
            val raw = m["rules"] ?: emptyList<Any?>()
            val rulesJson = gson.toJson(raw)
            gson.fromJson<List<OfflinePriceRuleDTO>>(
                rulesJson,
                object : com.google.gson.reflect.TypeToken<List<OfflinePriceRuleDTO>>() {}.type
            ) ?: emptyList()
        }.getOrDefault(emptyList())
        // Applied to both stages. Rules with a non-positive id or a blank formula are dropped.
        return rules.filter { it.id > 0 && it.formula.isNotBlank() }
    }

    /**
     * Сума на просрочените **продажни** задължения (OPERATION_TYPE 2 / 26) по партньор.
     */
    fun unpaidDocumentsSumForPartner(context: Context, partnerId: Int): Double {
        if (partnerId <= 0) return 0.0
        val today = LocalDate.now()
        // Counts only operation types 2 and 26 with open amount above 0.01. The due date is
        // endDate, falling back to date, and debts with neither parseable are skipped. Example:
        // overdue debts of 120.5 and 0.005 sum to 120.5.
        return readOpenDebts(context)
            .asSequence()
            .filter { it.partnerId == partnerId }
            .filter { it.operationType == 2 || it.operationType == 26 }
            .filter { it.openAmount > 0.01 }
            .filter { debt ->
                val end = parseOpenDebtDate(debt.endDate) ?: parseOpenDebtDate(debt.date)
                    ?: return@filter false
                // Strictly before today, so a debt due today is not counted.
                end.isBefore(today)
            }
            .fold(0.0) { acc, debt -> acc + debt.openAmount }
            .coerceAtLeast(0.0)
    }

    /**
     * Only the first ten characters are used, so a date-time value like yyyy-MM-ddTHH:mm:ss is cut
     * to its date part. Shorter input returns null.
     */
    private fun parseOpenDebtDate(raw: String?): LocalDate? {
        val s = raw?.trim().orEmpty().take(10)
        if (s.length < 10) return null
        // ISO yyyy-MM-dd is tried first, then dd.MM.yyyy. If neither parses, the result is null.
        runCatching { LocalDate.parse(s) }.getOrNull()?.let { return it }
        runCatching {
            val fmt = DateTimeFormatter.ofPattern("dd.MM.yyyy")
            LocalDate.parse(s, fmt)
        }.getOrNull()?.let { return it }
        return null
    }

    /**
     * Replaces the whole stored list. It does not merge with existing debts.
     */
    fun writeOpenDebts(context: Context, debts: List<com.lanlavo.fastsale.data.model.LocalOpenDebt>) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString(PREF_OFFLINE_OPEN_DEBTS, Gson().toJson(debts))
            .commit()
    }

    /**
     * Same defaults and error handling as readOpenDebts: blank or malformed JSON gives an empty
     * list.
     */
    fun readSessionSettlementOverlay(context: Context): List<com.lanlavo.fastsale.data.model.SessionSettlementEntry> {
        val json = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString(PREF_SESSION_SETTLEMENT_OVERLAY, "[]").orEmpty()
        if (json.isBlank()) return emptyList()
        val type = object : com.google.gson.reflect.TypeToken<
            List<com.lanlavo.fastsale.data.model.SessionSettlementEntry>
            >() {}.type
        return runCatching {
            Gson().fromJson<List<com.lanlavo.fastsale.data.model.SessionSettlementEntry>>(json, type) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    /**
     * Overwrites the entire overlay with the given entries.
     */
    fun writeSessionSettlementOverlay(
        context: Context,
        entries: List<com.lanlavo.fastsale.data.model.SessionSettlementEntry>
    ) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString(PREF_SESSION_SETTLEMENT_OVERLAY, Gson().toJson(entries))
            .commit()
    }

    fun clearSessionSettlementOverlay(context: Context) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .remove(PREF_SESSION_SETTLEMENT_OVERLAY)
            .commit()
    }

    /**
     * Defaults to "[]" when unset. Malformed JSON is not caught, so Gson's exception reaches the
     * caller. The other plain list readers below behave the same way.
     */
    fun readPartners(context: Context): List<PartnerDTO> {
        val gson = Gson()
        val type = object : TypeToken<List<PartnerDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_PARTNERS, "[]"),
            type
        ) ?: emptyList()
    }

    fun readPartnerGroups(context: Context): List<PartnersGroupDTO> {
        val gson = Gson()
        val type = object : TypeToken<List<PartnersGroupDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_PARTNER_GROUPS, "[]"),
            type
        ) ?: emptyList()
    }

    /**
     * Upsert by id. A matching entry is replaced in place, keeping its position; otherwise the
     * partner is appended.
     */
    fun appendPartner(context: Context, partner: PartnerDTO) {
        val list = readPartners(context)
        val next = if (list.any { it.id == partner.id }) {
            list.map { if (it.id == partner.id) partner else it }
        } else {
            list + partner
        }
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString(PREF_OFFLINE_PARTNERS, Gson().toJson(next))
            .commit()
    }

    fun replaceLocalPartner(context: Context, localId: Int, serverPartner: PartnerDTO) {
        // Every entry with localId is swapped for the server record. If none matches, the
        // unchanged list is written back.
        val list = readPartners(context).map { if (it.id == localId) serverPartner else it }
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString(PREF_OFFLINE_PARTNERS, Gson().toJson(list))
            .commit()
    }

    fun readLocations(context: Context): List<LocationDTO> {
        val gson = Gson()
        val type = object : TypeToken<List<LocationDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_LOCATIONS, "[]"),
            type
        ) ?: emptyList()
    }

    fun readItems(context: Context): List<ItemDTO> {
        val gson = Gson()
        val type = object : TypeToken<List<ItemDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_ITEMS, "[]"),
            type
        ) ?: emptyList()
    }

    fun readItemGroups(context: Context): List<GoodsGroupDTO> {
        val gson = Gson()
        val type = object : TypeToken<List<GoodsGroupDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_ITEM_GROUPS, "[]"),
            type
        ) ?: emptyList()
    }

    /**
     * Replaces the whole items list and writes it synchronously.
     */
    fun writeItems(context: Context, items: List<ItemDTO>) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString(PREF_OFFLINE_ITEMS, Gson().toJson(items))
            .commit()
    }

    fun appendItem(context: Context, item: ItemDTO) {
        // Appends to the end of the stored list. Unlike appendPartner, it does not replace an
        // entry with the same id.
        writeItems(context, readItems(context) + item)
    }

    fun replaceLocalItem(context: Context, localId: Int, serverItem: ItemDTO) {
        // Same swap as replaceLocalPartner, applied to items.
        val list = readItems(context).map { if (it.id == localId) serverItem else it }
        writeItems(context, list)
    }

    // --- Склад: Room (транзакции); легаси SharedPreferences се изчистват ---

    fun readStoreMap(context: Context): Map<Int, Double> {
        // Each store accessor runs the one-time switch first, so the legacy preferences file is
        // emptied before Room is first read.
        migrateLegacyStoreToSqlIfNeeded(context)
        val map = storeDao(context).allQty().associate { it.goodId to it.qtty }
        val cleaned = map.filterKeys { it > 0 }
        return com.lanlavo.fastsale.util.StoreQuantityRules.normalizeStoreMap(cleaned)
    }

    /**
     * Replaces only the quantity table; lot rows stay as they are.
     */
    fun writeStoreMap(context: Context, map: Map<Int, Double>) {
        migrateLegacyStoreToSqlIfNeeded(context)
        val cleaned = com.lanlavo.fastsale.util.StoreQuantityRules.normalizeStoreMap(map)
            .filterKeys { it > 0 }
            .filterValues { com.lanlavo.fastsale.util.StoreQuantityRules.isMeaningful(it) }
        val entities = cleaned.map { (goodId, qtty) -> OfflineStoreQtyEntity(goodId = goodId, qtty = qtty) }
        val db = OfflineRoomDatabase.get(context)
        // Clear and insert run in one Room transaction. An exception rolls both back, leaving the
        // previous rows.
        db.runInTransaction {
            val dao = db.offlineStoreDao()
            dao.clearQty()
            if (entities.isNotEmpty()) dao.insertQty(entities)
        }
        markStoreSqlMigrated(context)
    }

    /**
     * Rows with a non-positive good id are skipped. The rest are grouped by good and converted
     * back to StoreDTO.
     */
    fun readStoreLotsByItem(context: Context): Map<Int, List<StoreDTO>> {
        migrateLegacyStoreToSqlIfNeeded(context)
        val rows = storeDao(context).allLots()
        val grouped = mutableMapOf<Int, MutableList<StoreDTO>>()
        rows.forEach { r ->
            val gid = r.goodId
            if (gid <= 0) return@forEach
            grouped.getOrPut(gid) { mutableListOf() }.add(r.toStoreDto())
        }
        return com.lanlavo.fastsale.util.StoreQuantityRules.normalizeStoreLotsByItem(
            grouped.mapValues { it.value as List<StoreDTO> }
        )
    }

    /**
     * Replaces only the lot table. Lots are normalized and filtered through toLotEntities before
     * insertion.
     */
    fun writeStoreLotsByItem(context: Context, map: Map<Int, List<StoreDTO>>) {
        migrateLegacyStoreToSqlIfNeeded(context)
        val flat = com.lanlavo.fastsale.util.StoreQuantityRules.normalizeStoreLotsByItem(map).toLotEntities()
        val db = OfflineRoomDatabase.get(context)
        db.runInTransaction {
            val dao = db.offlineStoreDao()
            dao.clearLots()
            if (flat.isNotEmpty()) dao.insertLots(flat)
        }
        markStoreSqlMigrated(context)
    }

    /** Единичен запис за sync pack — гарантира съгласуван склад (без split qty/lots). */
    fun replaceStoreAndLots(
        context: Context,
        storeMap: Map<Int, Double>,
        storeLots: Map<Int, List<StoreDTO>>
    ) {
        // Both tables are cleared and refilled in one transaction, so quantities and lots always
        // come from the same call.
        migrateLegacyStoreToSqlIfNeeded(context)
        val cleanedQty = com.lanlavo.fastsale.util.StoreQuantityRules.normalizeStoreMap(storeMap)
            .filterKeys { it > 0 }
            .filterValues { com.lanlavo.fastsale.util.StoreQuantityRules.isMeaningful(it) }
        val flat = com.lanlavo.fastsale.util.StoreQuantityRules.normalizeStoreLotsByItem(storeLots).toLotEntities()
        val entities = cleanedQty.map { (goodId, qtty) -> OfflineStoreQtyEntity(goodId = goodId, qtty = qtty) }
        try {
            val db = OfflineRoomDatabase.get(context)
            db.runInTransaction {
                val dao = db.offlineStoreDao()
                dao.clearQty()
                dao.clearLots()
                if (entities.isNotEmpty()) dao.insertQty(entities)
                if (flat.isNotEmpty()) dao.insertLots(flat)
            }
        } catch (e: Exception) {
            android.util.Log.e("OfflineSync", "store SQL replace failed", e)
            throw e
        }
        markStoreSqlMigrated(context)
        clearSmallLegacyStorePrefs(context)
        android.util.Log.i("OfflineSync", "store SQL replace: qty=${cleanedQty.size} lots=${flat.size}")
    }

    /**
     * Empties Room, wipes the legacy file, and sets the flag so no later access repeats the
     * switch.
     */
    fun clearStoreCache(context: Context) {
        storeDao(context).clearAll()
        clearSmallLegacyStorePrefs(context)
        markStoreSqlMigrated(context)
    }

    private fun storeDao(context: Context) =
        OfflineRoomDatabase.get(context).offlineStoreDao()

    /** SQL store = единствен офлайн източник. */
    private const val PREF_STORE_SQL_MIGRATED = "offline_store_sql_migrated_v2"

    /**
     * A separate file for the switch flag and the lot-id sequence, so clearing "offline_store" or
     * the app_settings keys leaves them intact.
     */
    private fun storeMetaPrefs(context: Context) =
        context.getSharedPreferences("offline_store_meta", Context.MODE_PRIVATE)

    /** Временни отрицателни ID за партиди — не конфликтират със сървърни ID. */
    private const val PREF_PROVISIONAL_LOT_ID_SEQ = "provisional_lot_id_seq"

    @Synchronized
    fun nextProvisionalLotId(context: Context): Int {
        val prefs = storeMetaPrefs(context)
        val next = prefs.getInt(PREF_PROVISIONAL_LOT_ID_SEQ, 0) - 1
        prefs.edit().putInt(PREF_PROVISIONAL_LOT_ID_SEQ, next).commit()
        return next
    }

    /**
     * Set after every store write, as well as by the one-time switch.
     */
    private fun markStoreSqlMigrated(context: Context) {
        storeMetaPrefs(context).edit().putBoolean(PREF_STORE_SQL_MIGRATED, true).commit()
    }

    private fun clearSmallLegacyStorePrefs(context: Context) {
        val prefs = context.getSharedPreferences(PREF_FILE_STORE, Context.MODE_PRIVATE)
        // Writes only when the file has entries, which avoids an empty commit.
        if (prefs.all.isNotEmpty()) prefs.edit().clear().commit()
    }

    /**
     * Еднократно превключва към SQL склад: изчиства легаси SharedPreferences без да импортира данните им.
     */
    private fun migrateLegacyStoreToSqlIfNeeded(context: Context) {
        // Once the flag is set, this returns immediately. The first call empties the legacy file
        // without importing it, so stock stays empty until the next sync pack.
        val meta = storeMetaPrefs(context)
        if (meta.getBoolean(PREF_STORE_SQL_MIGRATED, false)) return
        // The legacy flag in app_settings is read only for the log message.
        val appMigrated = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getBoolean(PREF_STORE_SQL_MIGRATED, false)
        clearSmallLegacyStorePrefs(context)
        markStoreSqlMigrated(context)
        android.util.Log.i(
            "OfflineSync",
            "store: SQL mode on (legacyAppFlag=$appMigrated); fill on sync-pack"
        )
    }

    /**
     * Drops lots with a null or non-meaningful quantity or a non-positive good id. Duplicate
     * (goodId, lotKey) pairs keep their first occurrence; for example, two lots of good 7 with the
     * same identity key leave one row.
     */
    private fun Map<Int, List<StoreDTO>>.toLotEntities(): List<OfflineStoreLotEntity> =
        flatMap { (goodId, lots) ->
            lots.mapNotNull { s ->
                val q = s.quantity ?: return@mapNotNull null
                if (!com.lanlavo.fastsale.util.StoreQuantityRules.isMeaningful(q)) return@mapNotNull null
                if (goodId <= 0) return@mapNotNull null
                OfflineStoreLotEntity(
                    goodId = goodId,
                    lotKey = com.lanlavo.fastsale.util.StoreQuantityRules.storeLotIdentityKey(s),
                    objectId = s.objectId,
                    qtty = q,
                    price = s.price,
                    lot = s.lot,
                    lotId = s.lotId,
                    endDate = s.endDate,
                    serialNumber = s.serialNumber,
                    productionDate = s.productionDate,
                    storageLocation = s.storageLocation
                )
            }
        }.distinctBy { it.goodId to it.lotKey }

    /**
     * The reverse mapping for reads. lotKey is not carried into StoreDTO.
     */
    private fun OfflineStoreLotEntity.toStoreDto(): StoreDTO =
        StoreDTO(
            objectId = objectId,
            goodId = goodId,
            quantity = qtty,
            price = price,
            lot = lot,
            lotId = lotId,
            endDate = endDate,
            serialNumber = serialNumber,
            productionDate = productionDate,
            storageLocation = storageLocation
        )

    /**
     * Returns 0 when no session start has been stored.
     */
    fun reportsSessionSinceEpochMs(context: Context): Long {
        val p = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        return p.getLong(PREF_OFFLINE_REPORTS_SINCE_MS, 0L)
    }

    fun setReportsSessionStart(context: Context, epochMs: Long) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putLong(PREF_OFFLINE_REPORTS_SINCE_MS, epochMs)
            .commit()
    }

    /**
     * Removes the six report lists. The session start is kept here and is removed only by
     * clearAllForOnlineMode.
     */
    fun clearReportsCache(context: Context) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .remove(PREF_OFFLINE_REPORTS_SALES)
            .remove(PREF_OFFLINE_REPORTS_DELIVERIES)
            .remove(PREF_OFFLINE_REPORTS_STORNO)
            .remove(PREF_OFFLINE_REPORTS_CREDIT)
            .remove(PREF_OFFLINE_REPORTS_RECLAMATION)
            .remove(PREF_OFFLINE_REPORTS_SETTLEMENTS)
            .commit()
    }

    /** Пълно чистене на кеша за локален режим (напр. преминаване към чист сървърен). */
    fun clearAllForOnlineMode(context: Context) {
        // Covers the preference lists, rules, debts, currency and report start. The settlement
        // overlay, counters snapshot, number-by-object flag and pending price updates are not
        // removed.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .remove(PREF_OFFLINE_ITEMS)
            .remove(PREF_OFFLINE_ITEM_GROUPS)
            .remove(PREF_OFFLINE_PARTNERS)
            .remove(PREF_OFFLINE_PARTNER_GROUPS)
            .remove(PREF_OFFLINE_LOCATIONS)
            .remove(PREF_OFFLINE_LOCATION_GROUPS)
            .remove(PREF_OFFLINE_USERS)
            .remove(PREF_OFFLINE_USER_GROUPS)
            .remove(PREF_OFFLINE_STORE)
            .remove(PREF_OFFLINE_STORE_LOTS)
            .remove(PREF_OFFLINE_PRICE_RULES_JSON)
            .remove(PREF_OFFLINE_OPEN_DEBTS)
            .remove(PREF_BASE_CURRENCY)
            .remove(PREF_OFFLINE_REPORTS_SINCE_MS)
            .commit()
        clearStoreCache(context)
        // The rules are invalidated but not warmed, so the next readActivePriceRules loads an
        // empty list from the removed key.
        invalidatePriceRulesMemory()
        clearReportsCache(context)
        OfflineTradeDocumentPrintCache.purgeOlderThanReportPeriod(context)
    }

    fun saveReportsCache(context: Context, metaKind: String, docs: List<SaleDocumentMetaDTO>) {
        // An unknown kind is ignored silently, and nothing is written.
        val key = reportsCacheKey(metaKind) ?: return
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString(key, Gson().toJson(docs))
            .commit()
    }

    fun readReportsCache(context: Context, metaKind: String): List<SaleDocumentMetaDTO> {
        // An unknown kind returns an empty list. Malformed stored JSON throws from Gson.
        val key = reportsCacheKey(metaKind) ?: return emptyList()
        val gson = Gson()
        val type = object : TypeToken<List<SaleDocumentMetaDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString(key, "[]"),
            type
        ) ?: emptyList()
    }

    /**
     * "settlements" maps to the same key used by saveSettlementPaymentsCache and
     * readSettlementPaymentsCache, so those calls read and overwrite the same stored string.
     */
    private fun reportsCacheKey(metaKind: String): String? = when (metaKind) {
        "sales" -> PREF_OFFLINE_REPORTS_SALES
        "deliveries" -> PREF_OFFLINE_REPORTS_DELIVERIES
        "storno" -> PREF_OFFLINE_REPORTS_STORNO
        "credit" -> PREF_OFFLINE_REPORTS_CREDIT
        "reclamation" -> PREF_OFFLINE_REPORTS_RECLAMATION
        "settlements" -> PREF_OFFLINE_REPORTS_SETTLEMENTS
        else -> null
    }

    private const val PREF_OFFLINE_REPORTS_SALES = "offline_reports_sales_json"
    private const val PREF_OFFLINE_REPORTS_DELIVERIES = "offline_reports_deliveries_json"
    private const val PREF_OFFLINE_REPORTS_STORNO = "offline_reports_storno_json"
    private const val PREF_OFFLINE_REPORTS_CREDIT = "offline_reports_credit_json"
    private const val PREF_OFFLINE_REPORTS_RECLAMATION = "offline_reports_reclamation_json"
    private const val PREF_OFFLINE_REPORTS_SETTLEMENTS = "offline_reports_settlements_json"
    private const val PREF_OFFLINE_REPORTS_SINCE_MS = "offline_reports_since_epoch_ms"

    /**
     * Overwrites the shared settlements key with payment rows.
     */
    fun saveSettlementPaymentsCache(context: Context, rows: List<SettlementPaymentReportDTO>) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString(PREF_OFFLINE_REPORTS_SETTLEMENTS, Gson().toJson(rows))
            .commit()
    }

    fun readSettlementPaymentsCache(context: Context): List<SettlementPaymentReportDTO> {
        val gson = Gson()
        val type = object : TypeToken<List<SettlementPaymentReportDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_REPORTS_SETTLEMENTS, "[]"),
            type
        ) ?: emptyList()
    }

    fun readPendingSalePriceUpdates(context: Context): Map<Int, List<PendingOfflineSalePriceUpdateDTO>> {
        val gson = Gson()
        // JSON object keys come back as strings. Entries whose key is not a positive integer are
        // dropped.
        val type = object : TypeToken<Map<String, List<PendingOfflineSalePriceUpdateDTO>>>() {}.type
        val raw = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString(PREF_OFFLINE_PENDING_SALE_PRICE_UPDATES, "{}")
        val map: Map<String, List<PendingOfflineSalePriceUpdateDTO>> =
            gson.fromJson(raw, type) ?: emptyMap()
        return map.mapNotNull { (k, v) ->
            k.toIntOrNull()?.takeIf { it > 0 }?.let { it to v }
        }.toMap()
    }

    fun addPendingSalePriceUpdates(
        context: Context,
        clientAcct: Int,
        updates: List<PendingOfflineSalePriceUpdateDTO>
    ) {
        // A non-positive account or an empty update list is ignored.
        if (clientAcct <= 0 || updates.isEmpty()) return
        val merged = readPendingSalePriceUpdates(context).toMutableMap()
        // Replaces any earlier list for this account, and other accounts are kept. Example: stored
        // {5:[a]} followed by add(5,[b]) gives {5:[b]}. apply() writes asynchronously.
        merged[clientAcct] = updates
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString(PREF_OFFLINE_PENDING_SALE_PRICE_UPDATES, Gson().toJson(merged))
            .apply()
    }

    fun removePendingSalePriceUpdates(context: Context, clientAcct: Int) {
        if (clientAcct <= 0) return
        val merged = readPendingSalePriceUpdates(context).toMutableMap()
        // Writes only when the account was present.
        if (merged.remove(clientAcct) != null) {
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString(PREF_OFFLINE_PENDING_SALE_PRICE_UPDATES, Gson().toJson(merged))
                .apply()
        }
    }

    fun saveAcctCountersSnapshot(
        context: Context,
        counters: List<OfflineAcctCounterDTO>,
        numberByObject: Boolean
    ) {
        // The counters list and the numbering flag are committed together in one edit.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString(PREF_OFFLINE_ACCT_COUNTERS_SNAPSHOT, Gson().toJson(counters))
            .putBoolean(PREF_OFFLINE_NUMBER_BY_OBJECT, numberByObject)
            .commit()
    }

    /**
     * Defaults to an empty list when unset. Malformed JSON throws from Gson.
     */
    fun readAcctCountersSnapshot(context: Context): List<OfflineAcctCounterDTO> {
        val gson = Gson()
        val type = object : TypeToken<List<OfflineAcctCounterDTO>>() {}.type
        return gson.fromJson(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString(PREF_OFFLINE_ACCT_COUNTERS_SNAPSHOT, "[]"),
            type
        ) ?: emptyList()
    }

    fun readNumberByObject(context: Context): Boolean {
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getBoolean(PREF_OFFLINE_NUMBER_BY_OBJECT, false)
    }
}
