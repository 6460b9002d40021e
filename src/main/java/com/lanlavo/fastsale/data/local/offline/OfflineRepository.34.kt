package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lanlavo.fastsale.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastsale.data.model.OfflineCreditNoteInvoiceOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineFavoriteOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineGoodOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineInvoiceOutboxPayload
import com.lanlavo.fastsale.data.model.OfflinePartnerOutboxPayload
import com.lanlavo.fastsale.data.model.RecordEcrReceiptRequestDTO
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import java.util.concurrent.CancellationException

class OfflineRepository private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val dao: OfflineDao = MicroinvestDatabase.get(context).offlineDao()

    private val gson: Gson = Gson()

    /**
     * Converts any exception from the upload into an OutboxUploadAttempt, except cancellation.
     */
    private suspend fun uploadOutboxEntry(entry: OfflineOutboxEntity): OutboxUploadAttempt {
        return try {
            performOutboxUpload(entry)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Network interruptions become TransientInterruption rather than Failure, so the
            // caller can tell a lost connection from a rejected document.
            if (OfflineSyncErrorMessage.isTransientSyncInterruption(e)) {
                // Used when the exception carries no message.
                val detail = e.message ?: "timeout/мрежа"
                OutboxUploadAttempt.TransientInterruption(
                    entry,
                    "Връзката с Мениджъра прекъсна ($detail)."
                )
            } else {
                OutboxUploadAttempt.Failure(
                    entry,
                    "Док. ${entry.clientAcct}: ${e.message}",
                    e.message ?: "Грешка"
                )
            }
        }
    }

    /**
     * Sends one outbox entry by its kind. Server "already exists" replies are mapped to Success so
     * repeated attempts are idempotent.
     */
    private suspend fun performOutboxUpload(entry: OfflineOutboxEntity): OutboxUploadAttempt {
        // Every matched kind returns from its branch; only kinds not listed here fall through to
        // the operation-rows upload below.
        when (entry.kind) {
            "INVOICE" -> {
                val payload = gson.fromJson(entry.payloadJson, OfflineInvoiceOutboxPayload::class.java)
                val invReq = payload?.request
                if (payload == null || invReq == null || payload.invoiceNumber.isBlank()) {
                    return OutboxUploadAttempt.Failure(entry, "Фактура: празен payload", "Празен invoice payload")
                }
                // The queued invoiceNumber overrides the one in the request. The offline-gaps flag
                // is read at upload time, not when the entry was queued.
                val toSend = resolveInvoiceRequestForUpload(invReq).copy(
                    invoiceNumber = payload.invoiceNumber,
                    allowOfflineNumberGaps = isAllowOfflineNumberGapsEnabled()
                )
                val invResp = api.createInvoice(toSend)
                return if (invResp.isSuccessful) {
                    OutboxUploadAttempt.Success(entry, 0, invoiceNumberOnServer = payload.invoiceNumber.trim())
                } else {
                    val errStr = invResp.errorBody()?.string() ?: ""
                    // Treated as success because an earlier attempt may have created the invoice
                    // before the response was lost. A retry must not leave the entry failing
                    // forever.
                    if (OfflineSyncErrorMessage.isSaleAlreadyInvoicedError(errStr)) {
                        OutboxUploadAttempt.Success(entry, 0, invoiceNumberOnServer = payload.invoiceNumber.trim())
                    } else {
                        OutboxUploadAttempt.Failure(
                            entry,
                            "Фактура: HTTP ${invResp.code()}",
                            "HTTP ${invResp.code()}: $errStr"
                        )
                    }
                }
            }

            "DELIVERY_INVOICE" -> {
                val deliveryReq = gson.fromJson(entry.payloadJson, CreateDeliveryInvoiceReceiptRequestDTO::class.java)
                    ?: return OutboxUploadAttempt.Failure(
                        entry,
                        "Доставна фактура: празен payload",
                        "Празен delivery invoice payload"
                    )
                val deliveryResp = api.receiveDeliveryInvoice(deliveryReq)
                return if (deliveryResp.isSuccessful) {
                    OutboxUploadAttempt.Success(entry, 0, markDeliveryInvoiceTaken = true)
                } else {
                    val errStr = deliveryResp.errorBody()?.string() ?: ""
                    // Same reasoning as for invoices: an already registered delivery invoice means
                    // a previous attempt went through.
                    if (OfflineSyncErrorMessage.isDeliveryInvoiceAlreadyRegisteredError(errStr)) {
                        OutboxUploadAttempt.Success(entry, 0, markDeliveryInvoiceTaken = true)
                    } else {
                        OutboxUploadAttempt.Failure(
                            entry,
                            "Доставна фактура: HTTP ${deliveryResp.code()}",
                            "HTTP ${deliveryResp.code()}: $errStr"
                        )
                    }
                }
            }

            "PARTNER" -> {
                val payload = gson.fromJson(entry.payloadJson, OfflinePartnerOutboxPayload::class.java)
                val partnerReq = payload?.request
                // A usable payload carries a negative localPartnerId; zero or positive is rejected
                // as malformed.
                if (payload == null || partnerReq == null || payload.localPartnerId >= 0) {
                    return OutboxUploadAttempt.Failure(entry, "Партньор: празен payload", "Празен partner payload")
                }
                val partnerResp = api.createPartner(partnerReq)
                return if (partnerResp.isSuccessful) {
                    val created = partnerResp.body()?.partner
                    if (created != null && created.id > 0) {
                        // Queued entries still refer to the local id, so they are remapped to the
                        // server id before this entry is reported done.
                        remapPartnerIdInPendingOutbox(payload.localPartnerId, created.id)
                        OfflineMasterDataCache.replaceLocalPartner(context, payload.localPartnerId, created)
                        OutboxUploadAttempt.Success(entry, 0)
                    } else {
                        OutboxUploadAttempt.Failure(
                            entry,
                            "Партньор: празен отговор",
                            "Празен отговор при създаване на партньор"
                        )
                    }
                } else {
                    val errStr = partnerResp.errorBody()?.string() ?: ""
                    OutboxUploadAttempt.Failure(
                        entry,
                        "Партньор: HTTP ${partnerResp.code()}",
                        "HTTP ${partnerResp.code()}: $errStr"
                    )
                }
            }

            "GOOD" -> {
                val payload = gson.fromJson(entry.payloadJson, OfflineGoodOutboxPayload::class.java)
                val goodReq = payload?.request
                // As for partners, localGoodId must be negative to be a locally created good.
                if (payload == null || goodReq == null || payload.localGoodId >= 0) {
                    return OutboxUploadAttempt.Failure(entry, "Стока: празен payload", "Празен good payload")
                }
                val goodResp = api.createGood(goodReq)
                return if (goodResp.isSuccessful) {
                    val created = goodResp.body()?.item
                    if (created != null && created.id > 0) {
                        // Remaps the local good id in queued entries so later documents reference
                        // the server id.
                        remapGoodIdInPendingOutbox(payload.localGoodId, created.id)
                        OfflineMasterDataCache.replaceLocalItem(context, payload.localGoodId, created)
                        OutboxUploadAttempt.Success(entry, 0)
                    } else {
                        OutboxUploadAttempt.Failure(
                            entry,
                            "Стока: празен отговор",
                            "Празен отговор при създаване на стока"
                        )
                    }
                } else {
                    val errStr = goodResp.errorBody()?.string() ?: ""
                    OutboxUploadAttempt.Failure(
                        entry,
                        "Стока: HTTP ${goodResp.code()}",
                        "HTTP ${goodResp.code()}: $errStr"
                    )
                }
            }

            "FISCAL_ECR" -> {
                val ecrReq = gson.fromJson(entry.payloadJson, RecordEcrReceiptRequestDTO::class.java)
                    ?: return OutboxUploadAttempt.Failure(
                        entry,
                        "Фискален бон: празен payload",
                        "Празен fiscal ECR payload"
                    )
                val ecrResp = api.recordEcrReceipt(ecrReq)
                return if (ecrResp.isSuccessful) {
                    OutboxUploadAttempt.Success(entry, 0)
                } else {
                    val errStr = ecrResp.errorBody()?.string() ?: ""
                    OutboxUploadAttempt.Failure(
                        entry,
                        "Фискален бон: HTTP ${ecrResp.code()}",
                        "HTTP ${ecrResp.code()}: $errStr"
                    )
                }
            }

            "SETTLEMENT" -> {
                val settleReq = gson.fromJson(entry.payloadJson, SettlePaymentsRequestDTO::class.java)
                    ?: return OutboxUploadAttempt.Failure(
                        entry,
                        "Разплащане: празен payload",
                        "Празен settlement payload"
                    )
                // A non-null reason rejects the settlement before any request is made.
                validateSettlementRequest(settleReq)?.let { reason ->
                    return OutboxUploadAttempt.Failure(entry, "Разплащане: $reason", reason)
                }
                val settleResp = api.settlePayments(settleReq)
                return if (settleResp.isSuccessful) {
                    // The settled amount is passed back with the success.
                    OutboxUploadAttempt.Success(entry, 0, settleReq.amount)
                } else {
                    val errStr = settleResp.errorBody()?.string() ?: ""
                    OutboxUploadAttempt.Failure(
                        entry,
                        "Разплащане: HTTP ${settleResp.code()}",
                        "HTTP ${settleResp.code()}: $errStr"
                    )
                }
            }

            "CREDIT_NOTE_INVOICE" -> {
                val payload = gson.fromJson(entry.payloadJson, OfflineCreditNoteInvoiceOutboxPayload::class.java)
                val cnReq = payload?.request
                if (payload == null || cnReq == null || payload.creditNoteNumber.isBlank()) {
                    return OutboxUploadAttempt.Failure(
                        entry,
                        "КИ фактура: празен payload",
                        "Празен credit note invoice payload"
                    )
                }
                val resolvedCn = resolveCreditNoteRequestForUpload(cnReq).copy(
                    creditNoteNumber = payload.creditNoteNumber,
                    allowOfflineNumberGaps = isAllowOfflineNumberGapsEnabled()
                )
                val cnResp = api.createCreditNote(resolvedCn)
                return if (cnResp.isSuccessful) {
                    // Same duplicate handling as invoices: an already issued credit note counts as
                    // uploaded.
                    OutboxUploadAttempt.Success(entry, 0, creditNoteNumberOnServer = payload.creditNoteNumber.trim())
                } else {
                    val errStr = cnResp.errorBody()?.string() ?: ""
                    if (OfflineSyncErrorMessage.isCreditNoteAlreadyIssuedError(errStr)) {
                        OutboxUploadAttempt.Success(entry, 0, creditNoteNumberOnServer = payload.creditNoteNumber.trim())
                    } else {
                        OutboxUploadAttempt.Failure(
                            entry,
                            "КИ фактура: HTTP ${cnResp.code()}",
                            "HTTP ${cnResp.code()}: $errStr"
                        )
                    }
                }
            }

            "FAVORITE" -> {
                val payload = gson.fromJson(entry.payloadJson, OfflineFavoriteOutboxPayload::class.java)
                val favReq = payload?.request
                if (payload == null || favReq == null || payload.action.isBlank()) {
                    return OutboxUploadAttempt.Failure(entry, "Любими: празен payload", "Празен favorite payload")
                }
                // The action is matched case-insensitively; an unknown action fails without
                // calling the API.
                val favResp = when (payload.action.uppercase()) {
                    "ADD" -> api.addFavoriteItem(favReq)
                    "REMOVE" -> api.removeFavoriteItem(favReq)
                    else -> return OutboxUploadAttempt.Failure(
                        entry,
                        "Любими: неизвестно действие ${payload.action}",
                        "Unknown favorite action: ${payload.action}"
                    )
                }
                return if (favResp.isSuccessful) {
                    OutboxUploadAttempt.Success(entry, 0)
                } else {
                    val errStr = favResp.errorBody()?.string() ?: ""
                    OutboxUploadAttempt.Failure(
                        entry,
                        "Любими: HTTP ${favResp.code()}",
                        "HTTP ${favResp.code()}: $errStr"
                    )
                }
            }
        }

        // A null or unparseable payload is treated as empty and fails.
        val rows = parseOperationRows(entry.payloadJson) ?: emptyList()
        if (rows.isEmpty()) {
            return OutboxUploadAttempt.Failure(entry, "Док. ${entry.clientAcct}: празен payload", "Празен payload")
        }
        // The first row alone decides the operation type and object for the whole document.
        val operationType = rows.firstOrNull()?.operationType
        val objectId = rows.firstOrNull()?.objectId?.takeIf { it > 0 }
        // Server lots are fetched only for operation types 2 and 16, and only when the first row
        // has a positive objectId; otherwise the local repair gets null.
        val fetchedServerLots = if ((operationType == 2 || operationType == 16) && objectId != null) {
            fetchStoreLotsFromServer(objectId)
        } else {
            null
        }

        // A server-catalog repair error aborts before the local repair, the payload rewrite and
        // the upload.
        val (repairedRows, repairErr) = repairSaleGoodIdsFromServerCatalog(rows)
        if (repairErr != null) {
            return OutboxUploadAttempt.Failure(entry, "Док. ${entry.clientAcct}: $repairErr", repairErr)
        }
        val localRepairedRows = repairSalePayloadFromLocalCatalog(repairedRows, fetchedServerLots)
        // Provisional lot ids are stripped only from the rows that are sent; the persisted and
        // post-upload rows keep them.
        val uploadRows = stripProvisionalLotIdsForUpload(localRepairedRows)
        // Persist the repaired rows (without stripping provisional lot ids) so later retries start from them.
        if (localRepairedRows != repairedRows) {
            // localRepairedRows is built from repairedRows, so this write also keeps any
            // server-catalog repair. The payload is rewritten only when a repair changed
            // something.
            dao.updateOutboxPayload(entry.id, gson.toJson(localRepairedRows))
        } else if (repairedRows != rows) {
            // Only the server-catalog repair changed the rows.
            dao.updateOutboxPayload(entry.id, gson.toJson(repairedRows))
        }

        val response = api.createOperation(uploadRows)
        return if (response.isSuccessful) {
            val rawBody = response.body()?.string().orEmpty()
            // An unparseable body yields null, so an upload the server already accepted is not
            // turned into a failure here.
            val jsonBody = runCatching { gson.fromJson(rawBody, JsonObject::class.java) }.getOrNull()
            // The document number is document_number, then acct, then entry.clientAcct. A body of
            // {"acct": 57} gives 57; an empty body gives clientAcct.
            val docNumber = jsonBody?.get("document_number")?.asInt
                ?: jsonBody?.get("acct")?.asInt
                ?: entry.clientAcct
            if (operationType != null && usesLotPartyResolution(operationType)) {
                // Passes localRepairedRows, not uploadRows, because these still carry the
                // provisional lot ids to be matched against the ids resolved in the response.
                applyResolvedLotIdsAfterUpload(entry, localRepairedRows, jsonBody)
            }
            if (operationType == 1 || operationType == 42) {
                pushPendingSalePriceUpdatesForDelivery(entry.clientAcct)
            }
            OutboxUploadAttempt.Success(entry, docNumber)
        } else {
            // Reading the error body can itself throw; falling back to "" keeps the HTTP code in
            // the failure message.
            val errStr = runCatching { response.errorBody()?.string() ?: "" }.getOrDefault("")
            val clientOpId = uploadRows.firstOrNull()?.clientOpId?.trim()
            // An existing-number error counts as success only when the first row has a non-blank
            // clientOpId and clientAcct is positive.
            val clientAcctDenied = !clientOpId.isNullOrEmpty() &&
                entry.clientAcct > 0 &&
                OfflineSyncErrorMessage.isRequestedAcctAlreadyExistsError(errStr)
            // The requested document number already exists on the server: the operation counts as uploaded.
            if (clientAcctDenied) {
                // Kept in step with the success branch so a delivery accepted on an earlier
                // attempt still pushes its pending sale prices.
                if (operationType == 1 || operationType == 42) {
                    pushPendingSalePriceUpdatesForDelivery(entry.clientAcct)
                }
                // The client's own number is reported as the document number, since the server
                // response carries none.
                OutboxUploadAttempt.Success(entry, entry.clientAcct)
            } else {
                OutboxUploadAttempt.Failure(
                    entry,
                    "Док. ${entry.clientAcct}: HTTP ${response.code()}",
                    "HTTP ${response.code()}: $errStr"
                )
            }
        }
    }
}
