/*
 * Holds sale rows awaiting electronic delivery in a private preferences file, stored as Gson JSON
 * under a "type:number" key. store writes an entry only when some row carries the flag. take reads
 * the entry once and deletes it, while peek checks for it without removing it. listAll turns the
 * stored keys back into sorted entries.
 */
package com.lanlavo.fastsale.util

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.CreateOperationDTO

/**
 * Тимчасово зберігає рядки продажу з електронною доставкою;
 * ключ — пара (тип операції документа, номер документа).
 */
object ElectronicDeliveryPending {

    private const val PREFS = "electronic_delivery_pending"
    private val gson = Gson()

    data class Entry(val operationType: Int, val documentNumber: Int)

    private fun key(operationType: Int, documentNumber: Int): String =
        "$operationType:$documentNumber"

    /**
     * Reverses key: "3:15" gives Entry(3, 15), while "3:0", "3" or "a:15" give null.
     */
    private fun parseKey(raw: String): Entry? {
        val parts = raw.split(':')
        if (parts.size != 2) return null
        val op = parts[0].toIntOrNull() ?: return null
        val doc = parts[1].toIntOrNull() ?: return null
        if (doc <= 0) return null
        return Entry(op, doc)
    }

    fun store(
        context: Context,
        operationType: Int,
        documentNumber: Int,
        rows: List<CreateOperationDTO>,
    ) {
        if (documentNumber <= 0 || rows.isEmpty()) return
        // Rows with no flagged line are not stored at all. The first row is then forced to true,
        // so after storing it carries the flag even if only a later row had it.
        if (rows.none { it.electronicDelivery == true }) return
        val flagged = rows.mapIndexed { index, row ->
            if (index == 0) row.copy(electronicDelivery = true) else row
        }
        prefs(context).edit { putString(key(operationType, documentNumber), gson.toJson(flagged)) }
    }

    fun take(
        context: Context,
        operationType: Int,
        documentNumber: Int,
    ): List<CreateOperationDTO>? {
        if (documentNumber <= 0) return null
        val k = key(operationType, documentNumber)
        val p = prefs(context)
        val raw = p.getString(k, null) ?: return null
        // The entry is removed before parsing, so an unreadable or empty entry is also dropped and
        // the caller gets null.
        p.edit { remove(k) }
        val type = object : TypeToken<List<CreateOperationDTO>>() {}.type
        return runCatching<List<CreateOperationDTO>> { gson.fromJson(raw, type) }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
    }

    fun peek(
        context: Context,
        operationType: Int,
        documentNumber: Int,
    ): Boolean {
        if (documentNumber <= 0) return false
        return prefs(context).contains(key(operationType, documentNumber))
    }

    /**
     * Keys that don't parse are skipped, and entries are ordered by type, then number, so (2, 7)
     * comes before (3, 1).
     */
    fun listAll(context: Context): List<Entry> =
        prefs(context).all.keys
            .mapNotNull { parseKey(it) }
            .sortedWith(compareBy({ it.operationType }, { it.documentNumber }))

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
