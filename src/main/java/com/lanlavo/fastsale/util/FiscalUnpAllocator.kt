package com.lanlavo.fastsale.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lanlavo.fastsale.data.network.MicroinvestApiService

/** Поредните номера на УНП, съгласувани с Мениджъра. */
object FiscalUnpAllocator {

    /**
     * Takes the last UNP the manager knows for this user and device and keeps the larger of its
     * sequence and the local one, so no number already on the server is used again. A failed call
     * or an unreadable UNP changes nothing.
     */
    suspend fun refreshFromServer(context: Context, api: MicroinvestApiService, userId: Int, ecrId: String) {
        val response = api.getLastFiscalUnp(userId, ecrId)
        if (!response.isSuccessful) return
        val body = response.body()?.string().orEmpty()
        val unp = runCatching { Gson().fromJson(body, JsonObject::class.java)?.get("unp")?.asString }
            .getOrNull()?.trim().orEmpty()
        // The sequence is the last dash-separated part: "DT123456-0001-0000042" gives 42.
        val serverSequence = unp.substringAfterLast('-').toLongOrNull() ?: return
        val local = FiscalUnpLocalStore.readLastSequence(context, ecrId, userId)
        if (serverSequence > local) {
            FiscalUnpLocalStore.writeLastSequence(context, ecrId, userId, serverSequence)
        }
    }

    /**
     * The next UNP of [userId] on the device [ecrId] (its serial number) for [operator]: the last
     * sequence kept for them plus one, written back as the last one. Null when no UNP can be built.
     */
    fun next(context: Context, ecrId: String, userId: Int, operator: String): String? {
        val sequence = FiscalUnpLocalStore.readLastSequence(context, ecrId, userId) + 1
        val unp = StornoFiscalBonUnpHelper.buildUnp(ecrId, operator, sequence.toString()) ?: return null
        FiscalUnpLocalStore.writeLastEcrId(context, ecrId)
        FiscalUnpLocalStore.writeLastSequence(context, ecrId, userId, sequence)
        return unp
    }
}
