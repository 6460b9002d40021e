/*
 * Persists UNP state in the private "fiscal_unp" preferences for FiscalUnpAllocator: the last
 * fiscal device id and the last sequence used for each pair of device and user.
 */
package com.lanlavo.fastsale.util

import android.content.Context

/**
 * Локалното състояние на УНП (уникален номер на продажба, "XXXXXXXX-OOOO-NNNNNNN"): последното
 * фискално устройство и последният пореден номер по устройство и потребител.
 */
object FiscalUnpLocalStore {

    private const val PREFS = "fiscal_unp"
    private const val KEY_LAST_ECR_ID = "last_ecr_id"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing key reads as 0 in readLastSequence, so the first UNP for a new device and user
     * gets sequence 1.
     */
    private fun sequenceKey(ecrId: String, userId: Int) = "seq_${ecrId}_$userId"

    fun readLastEcrId(context: Context): String? =
        prefs(context).getString(KEY_LAST_ECR_ID, null)?.trim()?.takeIf { it.isNotEmpty() }

    fun writeLastEcrId(context: Context, ecrId: String) {
        prefs(context).edit().putString(KEY_LAST_ECR_ID, ecrId).apply()
    }

    fun readLastSequence(context: Context, ecrId: String, userId: Int): Long =
        prefs(context).getLong(sequenceKey(ecrId, userId), 0L)

    fun writeLastSequence(context: Context, ecrId: String, userId: Int, sequence: Long) {
        prefs(context).edit().putLong(sequenceKey(ecrId, userId), sequence).apply()
    }
}
