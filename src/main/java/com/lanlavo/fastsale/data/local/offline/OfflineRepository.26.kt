package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastsale.data.model.OfflinePartnerOutboxPayload
import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.util.OperationDocumentTotals
import java.util.Locale
import kotlin.math.abs

class OfflineRepository(
    private val context: Context,
    internal val dao: OfflineDao,
    private val gson: Gson
) {
    private fun CreateOperationDTO.toOperationDto(
        documentNumber: Int,
        fallbackId: Int,
        partner: PartnerDTO?,
        selectedObjectName: String?,
        createdAtEpochMs: Long? = null
    ): OperationDTO {
        val appliedDiscount = discount.coerceIn(0.0, 100.0)
        // The discount is clamped to 0..100 and always reduces the sale price. For example, a
        // priceOut of 10.0 with 15% discount gives 8.5, and a discount of 150 is treated as 100,
        // giving 0.0.
        val appliedPriceOut = (priceOut * (1.0 - (appliedDiscount / 100.0))).coerceAtLeast(0.0)
        val appliedPriceIn = when (operationType) {
            // The purchase price is discounted only for operation types 1 and 42. All other types
            // keep priceIn unchanged.
            1, 42 -> (priceIn * (1.0 - (appliedDiscount / 100.0))).coerceAtLeast(0.0)
            else -> priceIn
        }

        return OperationDTO(
            id = fallbackId,
            operationType = operationType,
            fiscalDocNumber = documentNumber,
            date = date,
            partnerId = partnerId,
            partnerCompany = partner?.company,
            partnerCompany2 = partner?.company2,
            partnerBulstat = partner?.bulstat,
            partnerCity = partner?.city,
            partnerCity2 = partner?.city2,
            partnerAddress = partner?.address,
            partnerAddress2 = partner?.address2,
            partnerMol = partner?.mol,
            partnerMol2 = partner?.mol2,
            partnerTaxNo = partner?.taxNo,
            objectId = objectId,
            objectName = selectedObjectName,
            userId = userId,
            goodId = goodId,
            goodName = goodName,
            goodCatalog1 = goodCatalog1,
            measure = measureForGoodId(goodId),
            qtty = qtty,
            priceIn = appliedPriceIn,
            priceOut = appliedPriceOut,
            lot = lot,
            lotId = lotId,
            lotEndDate = lotEndDate,
            lotProductionDate = lotProductionDate,
            storageLocation = storageLocation,
            discount = appliedDiscount,
            note = note,
            userRealTime = resolveOperationUserRealTime(this, createdAtEpochMs),
            vatRate = vatRateForGoodId(goodId),
            vatGroup = vatGroupForGoodId(goodId)
        )
    }

    private fun resolveOperationUserRealTime(row: CreateOperationDTO, recordedAtEpochMs: Long?): String {
        // Precedence is a non-blank explicit userRealTime, then a positive recording timestamp,
        // then the operation date. A date like "yyyy-MM-ddTHH:mm:ss.SSS" becomes "yyyy-MM-dd
        // HH:mm:ss".
        row.userRealTime?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        if (recordedAtEpochMs != null && recordedAtEpochMs > 0L) {
            return formatUserRealTime(recordedAtEpochMs)
        }
        return row.date.replace('T', ' ').take(19)
    }

    /**
     * This removes all whitespace and uppercases with the root locale, so " ab 12 3 " becomes
     * "AB123". Null becomes an empty string.
     */
    private fun normalizePartnerMatchField(raw: String?): String =
        raw?.trim()?.replace(Regex("\\s+"), "")?.uppercase(Locale.ROOT).orEmpty()

    private fun partnerMatchesCreateRequest(
        partner: PartnerDTO,
        request: CreatePartnerRequestDTO
    ): Boolean {
        // Deleted partners never count as duplicates. Otherwise a match is a case-insensitive
        // trimmed company name, or an equal Bulstat, or an equal tax number. Empty values never
        // match.
        if (partner.deleted) return false
        if (request.company.trim().let { it.isNotEmpty() } &&
            partner.company.trim().equals(request.company.trim(), ignoreCase = true)
        ) {
            return true
        }
        val requestBulstat = normalizePartnerMatchField(request.bulstat)
        if (requestBulstat.isNotEmpty()) {
            val partnerBulstat = normalizePartnerMatchField(partner.bulstat)
            if (partnerBulstat.isNotEmpty() && partnerBulstat == requestBulstat) return true
        }
        val requestTaxNoRaw = normalizePartnerMatchField(request.taxNo)
        if (requestTaxNoRaw.isNotEmpty()) {
            val partnerTaxNoRaw = normalizePartnerMatchField(partner.taxNo)
            if (partnerTaxNoRaw.isNotEmpty() && partnerTaxNoRaw == requestTaxNoRaw) return true
        }
        return false
    }

    /** Looks for a matching partner in the cached master data, then among unsent partner creations in the outbox. */
    private suspend fun findDuplicateCachedPartner(request: CreatePartnerRequestDTO): PartnerDTO? {
        val fromMaster = OfflineMasterDataCache.readPartners(context)
            .firstOrNull { partnerMatchesCreateRequest(it, request) }
        if (fromMaster != null) return fromMaster

        // Only outbox partner creations not yet SENT are checked. Rows whose payload parses to
        // null are skipped.
        dao.outboxByKinds(listOf("PARTNER"))
            .filter { it.status != "SENT" }
            .forEach { entity ->
                val payload = gson.fromJson(entity.payloadJson, OfflinePartnerOutboxPayload::class.java) ?: return@forEach
                if (partnerRequestsDuplicate(payload.request, request)) {
                    // If the master cache already holds a partner under the local id, that entry
                    // wins over one rebuilt from the request.
                    val existing = OfflineMasterDataCache.readPartners(context)
                        .firstOrNull { it.id == payload.localPartnerId }
                    if (existing != null) return existing
                    return PartnerDTO(
                        id = payload.localPartnerId,
                        company = payload.request.company.trim(),
                        city = payload.request.city?.trim()?.takeIf { it.isNotEmpty() },
                        phone = payload.request.phone?.trim()?.takeIf { it.isNotEmpty() },
                        idGroupPartner = payload.request.groupId?.takeIf { it > 0 },
                        code = "L${-payload.localPartnerId}",
                        bulstat = payload.request.bulstat?.trim()?.takeIf { it.isNotEmpty() },
                        taxNo = payload.request.taxNo?.trim()?.takeIf { it.isNotEmpty() }
                    )
                }
            }

        return null
    }

    private fun partnerRequestsDuplicate(
        existing: CreatePartnerRequestDTO,
        incoming: CreatePartnerRequestDTO
    ): Boolean {
        // The id 0 and null code are placeholders. This object exists only to reuse the
        // create-request matching rules.
        val existingPartner = PartnerDTO(
            id = 0,
            company = existing.company.trim(),
            city = existing.city?.trim()?.takeIf { it.isNotEmpty() },
            phone = existing.phone?.trim()?.takeIf { it.isNotEmpty() },
            idGroupPartner = existing.groupId?.takeIf { it > 0 },
            code = null,
            bulstat = existing.bulstat?.trim()?.takeIf { it.isNotEmpty() },
            taxNo = existing.taxNo?.trim()?.takeIf { it.isNotEmpty() }
        )
        return partnerMatchesCreateRequest(existingPartner, incoming)
    }

    private fun formatDuplicatePartnerMessage(
        existing: PartnerDTO,
        request: CreatePartnerRequestDTO
    ): String {
        // A blank company name falls back to the code, then to a dash. Bulstat is reported before
        // tax number, and a name match falls through to the generic message.
        val name = existing.company.trim().ifBlank { existing.code?.takeIf { it.isNotBlank() } ?: "—" }
        val requestBulstat = normalizePartnerMatchField(request.bulstat)
        if (requestBulstat.isNotEmpty() &&
            normalizePartnerMatchField(existing.bulstat) == requestBulstat
        ) {
            return "Вече има клиент с Булстат $requestBulstat: $name."
        }
        val requestTaxNo = normalizePartnerMatchField(request.taxNo)
        if (requestTaxNo.isNotEmpty() &&
            normalizePartnerMatchField(existing.taxNo) == requestTaxNo
        ) {
            return "Вече има клиент с ДДС № $requestTaxNo: $name."
        }
        return "Вече има клиент с име: $name."
    }

    private fun documentTotalFromRows(rows: List<CreateOperationDTO>): Double {
        val vatIncludedInPrice = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getBoolean("vat_included", true)
        val itemsById = OfflineMasterDataCache.readItems(context).associateBy { it.id }
        return OperationDocumentTotals.totalFromSubmitRows(
            rows = rows,
            vatIncludedInPrice = vatIncludedInPrice,
            vatRateForGoodId = { goodId ->
                itemsById[goodId]?.vatRatePercent?.coerceIn(0.0, 100.0) ?: 0.0
            }
        )
    }

    fun applyLocalStockAfterOperation(rows: List<CreateOperationDTO>) {
        if (rows.isEmpty()) return
        val map = OfflineMasterDataCache.readStoreMap(context).toMutableMap()
        // The whole list takes its direction and object from the first row. Types 1, 42, 34 and 27
        // add stock, types 2 and 16 remove it, and any other type changes nothing.
        val op = rows.first().operationType
        val sign = when (op) {
            1, 42 -> 1
            34 -> 1
            2, 16 -> -1
            27 -> 1
            else -> 0
        }
        if (sign == 0) return
        val objectId = rows.first().objectId
        rows.forEach { row ->
            val goodId = row.goodId
            val qty = abs(row.qtty)
            // Quantities are taken as absolute values. Rows with no valid good or a near-zero
            // quantity are skipped.
            if (goodId <= 0 || qty <= 1e-9) return@forEach
            // Stock never goes below zero, so 3 minus 5 leaves 0.
            map[goodId] = ((map[goodId] ?: 0.0) + sign * qty).coerceAtLeast(0.0)
        }
        OfflineMasterDataCache.writeStoreMap(context, map)
        adjustLocalStoreLotsAfterOperation(rows, sign, objectId)
        if (op == 1 || op == 42) {
            updateLocalItemPricesAfterPurchase(rows)
        }
    }

    private fun localStoreLotMatches(item: StoreDTO, row: CreateOperationDTO): Boolean {
        // A blank lot on either side is compared as "NA".
        val rowLot = row.lot.trim().ifBlank { "NA" }
        val itemLot = item.lot.orEmpty().trim().ifBlank { "NA" }
        if (!itemLot.equals(rowLot, ignoreCase = true)) return false
        // Prices must agree within 1e-6 for the lot to match.
        if (abs((item.price ?: 0.0) - row.priceIn) >= 1e-6) return false
        val rowLotId = row.lotId
        val itemLotId = item.lotId
        // When both lot ids are set and non-zero, they alone decide the match.
        if (rowLotId != null && itemLotId != null && rowLotId != 0 && itemLotId != 0) {
            return rowLotId == itemLotId
        }
        // End dates are compared on their first 10 characters. If one side is empty and the other
        // is not, there is no match.
        val rowEnd = row.lotEndDate?.trim()?.take(10).orEmpty()
        val itemEnd = item.endDate?.trim()?.take(10).orEmpty()
        if (rowEnd != itemEnd && (rowEnd.isNotEmpty() || itemEnd.isNotEmpty())) return false
        val rowSerial = row.lotSerialNo?.trim().orEmpty()
        val itemSerial = item.serialNumber?.trim().orEmpty()
        if (rowSerial != itemSerial && (rowSerial.isNotEmpty() || itemSerial.isNotEmpty())) {
            return false
        }
        val rowId = rowLotId?.takeIf { it > 1 }
        val itemId = itemLotId?.takeIf { it > 1 }
        if (rowId != null && itemId != null) return rowId == itemId
        return true
    }

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null
    }
}
