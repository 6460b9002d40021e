package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.OfflineCreditNoteInvoiceOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineDeviceBackupRestoredEntryDTO
import com.lanlavo.fastsale.data.model.OfflineInvoiceOutboxPayload
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO

class OfflineRepository private constructor(context: Context) {
    private val gson: Gson

    private val dao: OfflineDao

    private fun remapPartnerIdInPayload(
        kind: String,
        payloadJson: String,
        localId: Int,
        serverId: Int,
    ): String {
        val opListType = object : TypeToken<MutableList<CreateOperationDTO>>() {}.type
        return when (kind) {
            // Partner payloads are returned unchanged; only the payloads that reference a partner
            // get a new id.
            KIND_PARTNER -> payloadJson
            KIND_INVOICE -> {
                // If the JSON parses to null, the payload is kept unchanged instead of failing the
                // remap.
                val p = gson.fromJson(payloadJson, OfflineInvoiceOutboxPayload::class.java) ?: return payloadJson
                val r = p.request
                // Payloads for other partners are returned untouched, byte for byte.
                if (r.partnerId != localId) return payloadJson
                gson.toJson(p.copy(request = r.copy(partnerId = serverId)))
            }
            KIND_CREDIT_NOTE_INVOICE -> {
                val p = gson.fromJson(payloadJson, OfflineCreditNoteInvoiceOutboxPayload::class.java) ?: return payloadJson
                val r = p.request
                if (r.partnerId != localId) return payloadJson
                gson.toJson(p.copy(request = r.copy(partnerId = serverId)))
            }
            KIND_SETTLEMENT -> {
                val r = gson.fromJson(payloadJson, SettlePaymentsRequestDTO::class.java) ?: return payloadJson
                if (r.partnerId != localId) return payloadJson
                gson.toJson(r.copy(partnerId = serverId))
            }
            KIND_DELIVERY_INVOICE -> {
                val r = gson.fromJson(payloadJson, CreateDeliveryInvoiceReceiptRequestDTO::class.java) ?: return payloadJson
                if (r.partnerId != localId) return payloadJson
                gson.toJson(r.copy(partnerId = serverId))
            }
            else -> {
                // Any other kind carries a list of operations.
                val ops = gson.fromJson(payloadJson, opListType) as? MutableList<CreateOperationDTO> ?: return payloadJson
                // An empty list is returned as the original text rather than re-serialized.
                if (ops.isEmpty()) return payloadJson
                // A null partnerId counts as 0 here, so a localId of 0 would also rewrite
                // operations that have no partner.
                if (ops.none { (it.partnerId ?: 0) == localId }) return payloadJson
                val patched = ops.map { op ->
                    if ((op.partnerId ?: 0) == localId) {
                        op.copy(partnerId = serverId)
                    } else {
                        op
                    }
                }
                gson.toJson(patched)
            }
        }
    }

    /**
     * A failure whose error or message marks the entry as emergency-restored is reported as a
     * Success, keeping the entry's own clientAcct.
     */
    private fun normalizeEmergencyRestoreAttempt(attempt: OutboxUploadAttempt): OutboxUploadAttempt {
        val failure = attempt as? OutboxUploadAttempt.Failure ?: return attempt
        val isEmergencyRestored =
            OfflineSyncErrorMessage.isEmergencyRestoredError(failure.outboxError) ||
                OfflineSyncErrorMessage.isEmergencyRestoredError(failure.message)
        return if (isEmergencyRestored) {
            OutboxUploadAttempt.Success(
                entry = failure.entry,
                clientAcct = failure.entry.clientAcct,
            )
        } else {
            failure
        }
    }

    private suspend fun acknowledgeEmergencyRestoredOutbox() {
        // A thrown call, a non-success response or an empty body all end quietly, and no entry is
        // marked sent.
        val response = runCatching { api.getOfflineDeviceBackupStatus() }.getOrNull() ?: return
        if (!response.isSuccessful) return
        val status = response.body() ?: return
        if (!status.restored || status.entries.isEmpty()) return

        dao.pendingOutboxOrdered().forEach { entry ->
            if (!matchesEmergencyRestoreFingerprint(entry, status.entries)) return@forEach
            dao.markOutboxSent(entry.id, entry.clientAcct)
        }
    }

    private fun matchesEmergencyRestoreFingerprint(
        entry: OfflineOutboxEntity,
        fingerprints: List<OfflineDeviceBackupRestoredEntryDTO>,
    ): Boolean {
        val clientOpId = extractClientOpId(entry.payloadJson)

        // An entry matches on id, kind and creation time; or on kind, operation type, creation
        // time and a positive clientAcct; or on a non-blank client op id.
        return fingerprints.any { fingerprint ->
            if (fingerprint.id == entry.id &&
                fingerprint.kind.equals(entry.kind, ignoreCase = true) &&
                fingerprint.createdAtEpochMs == entry.createdAtEpochMs
            ) {
                return@any true
            }
            if (fingerprint.kind.equals(entry.kind, ignoreCase = true) &&
                fingerprint.operationType == entry.operationType &&
                fingerprint.clientAcct == entry.clientAcct &&
                fingerprint.clientAcct > 0 &&
                fingerprint.createdAtEpochMs == entry.createdAtEpochMs
            ) {
                return@any true
            }
            !fingerprint.clientOpId.isNullOrBlank() && clientOpId == fingerprint.clientOpId.trim()
        }
    }

    /**
     * Any parse or type error yields null. Only the first array element is read, and an object
     * falls back to its nested "request".
     */
    private fun extractClientOpId(payloadJson: String): String? = runCatching {
        val root = gson.fromJson(payloadJson, JsonElement::class.java) ?: return null
        when {
            root.isJsonArray -> root.asJsonArray.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject?.let(::extractClientOpIdFromObj)
            root.isJsonObject -> {
                val obj = root.asJsonObject
                extractClientOpIdFromObj(obj)
                    ?: obj["request"]?.takeIf { it.isJsonObject }?.asJsonObject?.let(::extractClientOpIdFromObj)
            }
            else -> null
        }
    }.getOrNull()

    private fun extractClientOpIdFromObj(obj: JsonObject?): String? {
        val value = obj?.get("client_op_id") ?: return null
        if (value.isJsonNull) return null
        // A blank id after trimming counts as absent.
        return value.asString.trim().takeIf { it.isNotEmpty() }
    }

    companion object {
        const val KIND_PARTNER = "PARTNER"
        const val KIND_INVOICE = "INVOICE"
        const val KIND_CREDIT_NOTE_INVOICE = "CREDIT_NOTE_INVOICE"
        const val KIND_SETTLEMENT = "SETTLEMENT"
        const val KIND_DELIVERY_INVOICE = "DELIVERY_INVOICE"

        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // applicationContext keeps the singleton from holding a shorter-lived Context. The
                // second null check under the lock stops two threads from each creating an
                // instance.
                INSTANCE ?: OfflineRepository(context.applicationContext).also {
                    INSTANCE = it
                }
            }
    }
}
