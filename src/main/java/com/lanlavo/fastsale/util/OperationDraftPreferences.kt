/*
 * Reads and writes a per-operation draft flag in the shared user preferences, keyed by the
 * preference names in Op, and turns free-text operation names into Op values. setMiDraftEnabled
 * stores the flag under the operation's key. parseKind accepts either the English name or the
 * displayed name.
 */
package com.lanlavo.fastsale.util

import android.content.Context
import android.content.SharedPreferences

import java.util.Locale

/**
 * Настройка черновиков позиций документа по типу операции.
 * Сейчас черновики всегда отключены: [isMiDraftEnabled] возвращает false.
 */
object OperationDraftPreferences {

    /**
     * key is the preference name that setMiDraftEnabled writes; displayName is the label for the
     * operation.
     */
    enum class Op(val key: String, val displayName: String) {
        Sale("op_mi_draft_sale", "Продажба"),
        Delivery("op_mi_draft_delivery", "Доставка"),
        Transfer("op_mi_draft_transfer", "Трансфер"),
        Revision("op_mi_draft_revision", "Ревизия")
    }

    fun prefs(context: Context): SharedPreferences = AppUserPreferences.prefs(context)

    fun isSupported(op: Op) = op != Op.Transfer

    fun isMiDraftEnabled(context: Context, op: Op): Boolean = false

    /**
     * For an unsupported operation (Transfer), false is stored whatever enabled is, so only Sale,
     * Delivery and Revision can hold true.
     */
    fun setMiDraftEnabled(context: Context, op: Op, enabled: Boolean) {
        if (!isSupported(op)) {
            prefs(context).edit().putBoolean(op.key, false).apply()
            return
        }
        prefs(context).edit().putBoolean(op.key, enabled).apply()
    }

    /**
     * Lowercasing with Locale.ROOT makes the match case-insensitive on any device locale, e.g.
     * "SALE" gives Sale; null or unknown names give null.
     */
    fun parseKind(name: String?): Op? = when (name?.lowercase(Locale.ROOT)) {
        "sale", "продажба" -> Op.Sale
        "delivery", "доставка" -> Op.Delivery
        "transfer", "трансфер" -> Op.Transfer
        "revision", "ревизия" -> Op.Revision
        else -> null
    }
}
