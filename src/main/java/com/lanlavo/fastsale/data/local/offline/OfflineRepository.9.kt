package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.lanlavo.fastsale.data.model.CreateCreditNoteRequestDTO
import com.lanlavo.fastsale.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastsale.data.model.OfflineCreditNoteInvoiceOutboxPayload
import com.lanlavo.fastsale.data.model.OfflinePartnerOutboxPayload
import com.lanlavo.fastsale.data.model.PartnerDTO

class OfflineRepository private constructor(context: Context) {

    /** Номер на фактура за КИ от неизпратен запис в опашката за дадения документ. */
    suspend fun findPendingCreditNoteInvoiceNumber(creditNoteDocumentNumber: Int): String? {
        // Document numbers of zero or below never match a queued row.
        if (creditNoteDocumentNumber <= 0) return null
        // Rows are matched on clientAcct, which holds the credit note document number.
        return dao.outboxByKinds(listOf("CREDIT_NOTE_INVOICE"))
            .filter { it.status != "SENT" }
            .firstNotNullOfOrNull { row ->
                if (row.clientAcct != creditNoteDocumentNumber) return@firstNotNullOfOrNull null
                gson.fromJson(row.payloadJson, OfflineCreditNoteInvoiceOutboxPayload::class.java)
                    ?.creditNoteNumber
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            }
    }

    suspend fun enqueueCreditNoteInvoice(request: CreateCreditNoteRequestDTO): String {
        val documentNumber = request.creditNote.documentNumber
        // A repeated enqueue for the same document returns the unsent number and allocates no
        // second one.
        findPendingCreditNoteInvoiceNumber(documentNumber)?.let { return it }

        // Either a non-blank related invoice number or a positive source sale document number must
        // be present.
        if (request.relatedInvoiceNumber.trim().isEmpty() && request.sourceSaleDocumentNumber <= 0) {
            throw IllegalStateException(
                "КИ фактура: липсва номер на фактурата към продажбата (Op.27 #${documentNumber}).",
            )
        }

        val creditNoteNumber = allocateCreditNoteInvoiceNumber(
            request.objectId,
            request.relatedInvoiceNumber,
        )
        val payload = OfflineCreditNoteInvoiceOutboxPayload(
            creditNote = request,
            creditNoteNumber = creditNoteNumber,
        )
        insertOutboxAndBackup(
            OfflineOutboxEntity(
                kind = "CREDIT_NOTE_INVOICE",
                clientAcct = documentNumber,
                objectId = 0,
                payloadJson = gson.toJson(payload),
            ),
        )
        return creditNoteNumber
    }

    suspend fun enqueueLocalPartner(request: CreatePartnerRequestDTO): PartnerDTO {
        // A duplicate throws before any temporary id is taken or anything is written.
        findDuplicateCachedPartner(request)?.let { dup ->
            throw IllegalStateException(formatDuplicatePartnerMessage(dup, request))
        }

        val cache = OfflineMasterDataCache.readPartners(context)
        // Локалните контрагенти получават отрицателни временни номера.
        val temporaryId = (cache.filter { it.id < 0 }.minOfOrNull { it.id } ?: 0) - 1
        val groupId = request.groupId.takeIf { it > 0 }
        val local = PartnerDTO(
            id = temporaryId,
            company = request.company.trim(),
            city = request.city?.trim()?.takeIf { it.isNotEmpty() },
            phone = request.phone?.trim()?.takeIf { it.isNotEmpty() },
            groupId = groupId,
            partnerType = 1,
            balance = 0.0,
            groupName = "L${-temporaryId}",
            bulstat = request.bulstat?.trim()?.takeIf { it.isNotEmpty() },
            address = request.address?.trim()?.takeIf { it.isNotEmpty() },
            taxNo = request.taxNo?.trim()?.takeIf { it.isNotEmpty() },
            mol = request.mol?.trim()?.takeIf { it.isNotEmpty() },
        )
        val payload = OfflinePartnerOutboxPayload(localId = temporaryId, partner = request)
        insertOutboxAndBackup(
            OfflineOutboxEntity(
                kind = "PARTNER",
                clientAcct = temporaryId,
                objectId = 0,
                payloadJson = gson.toJson(payload),
            ),
        )
        // The partner is cached only after the outbox insert; if that insert throws, no local
        // partner is shown.
        OfflineMasterDataCache.appendPartner(context, local)
        return local
    }

}
