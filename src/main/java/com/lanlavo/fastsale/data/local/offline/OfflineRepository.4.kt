package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.OfflineDiscardLineDTO
import com.lanlavo.fastsale.data.model.OfflineGoodOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.data.model.OfflinePartnerOutboxPayload
import com.lanlavo.fastsale.data.model.OperationDTO

class OfflineRepository(context: Context) {

    private val dao = AppDatabase.getInstance(context).offlineDao()

    private val gson = Gson()

    var lastDownloadUsedLegacyFallback: Boolean = false
        private set

    private fun buildDiscardLines(
        entry: OfflineOutboxEntity,
        kind: OfflineOutboxKind,
        opRows: List<CreateOperationDTO>,
        goodsById: Map<Int, ItemDTO>,
    ): List<OfflineDiscardLineDTO> {
        // When operation rows exist they alone build the lines and the outbox payload is ignored;
        // missing name, barcode or catalog come from the cached good with the same goodId.
        if (opRows.isNotEmpty()) {
            return opRows.map { row ->
                val dto = goodsById[row.goodId]
                OfflineDiscardLineDTO(
                    goodId = row.goodId,
                    goodName = row.goodName?.takeIf { it.isNotBlank() } ?: dto?.name,
                    barcode = row.goodBarcode1 ?: row.goodBarcode2 ?: row.goodBarcode3 ?: dto?.barcode,
                    catalog = row.goodCatalog1 ?: row.goodCatalog2 ?: row.goodCatalog3 ?: dto?.catalog1,
                    qtty = row.qtty,
                    priceIn = row.priceIn,
                    priceOut = row.priceOut,
                    discount = row.discount,
                    lot = row.lot,
                    lotId = row.lotId,
                    lotEndDate = row.lotEndDate,
                    lotSerialNo = row.lotSerialNo,
                    note = row.note,
                )
            }
        }
        // With no operation rows, the line is rebuilt from the payload type named by kind; these
        // lines carry goodId 0.
        when (kind) {
            OfflineOutboxKind.GOOD -> {
                val payload = gson.fromJson(entry.payloadJson, OfflineGoodOutboxPayload::class.java)
                // A null payload or request falls through to the empty list.
                payload?.request?.let { good ->
                    return listOf(
                        OfflineDiscardLineDTO(
                            goodId = 0,
                            goodName = good.name,
                            barcode = good.barcode1,
                            catalog = good.catalog1,
                            qtty = 0.0,
                            note = "Нова стока (outbox GOOD)",
                        )
                    )
                }
            }
            OfflineOutboxKind.PARTNER -> {
                val payload = gson.fromJson(entry.payloadJson, OfflinePartnerOutboxPayload::class.java)
                payload?.request?.let { partner ->
                    return listOf(
                        OfflineDiscardLineDTO(
                            goodId = 0,
                            goodName = partner.company,
                            note = "Нов партньор (outbox PARTNER)",
                        )
                    )
                }
            }
            else -> Unit
        }
        return emptyList()
    }

    /** Заявки на доставку из кэша sync, отфильтрованные по партнёру. */
    suspend fun deliveryRequestRowsForPartner(partnerId: Int): List<OperationDTO> {
        val rows = cachedOperationRows { dao.getSyncDeliveryRequestsJson() }
        // A missing partnerId counts as 0, so asking for partner 0 also returns rows with no
        // partner.
        return rows.filter { (it.partnerId ?: 0) == partnerId }
    }

    /** All cached customer-order rows for one partner. */
    suspend fun customerOrderRowsForPartner(partnerId: Int): List<OperationDTO> {
        val rows = cachedOperationRows { dao.getSyncCustomerOrdersJson() }
        return rows.filter { (it.partnerId ?: 0) == partnerId }
    }

    suspend fun customerOrderRowsForTransfer(sourceObjectId: Int, targetObjectName: String): List<OperationDTO> {
        val normalizedTarget = targetObjectName.trim()
        // A blank target matches nothing rather than every row.
        if (normalizedTarget.isEmpty()) return emptyList()
        val rows = cachedOperationRows { dao.getSyncCustomerOrdersJson() }
        return rows.filter { row ->
            (row.objectId ?: 0) == sourceObjectId && partnerCompanyMatches(row, normalizedTarget)
        }
    }

    private fun partnerCompanyMatches(row: OperationDTO, company: String): Boolean {
        val normalized = company.trim()
        if (normalized.isEmpty()) return false
        // Matches either partner field after trimming, ignoring case, e.g. " Acme " equals "acme".
        return row.partnerName?.trim()?.equals(normalized, ignoreCase = true) == true ||
            row.partnerCompany2?.trim()?.equals(normalized, ignoreCase = true) == true
    }

    private suspend fun cachedOperationRows(
        jsonProvider: suspend () -> String?,
    ): List<OperationDTO> {
        // No cached blob gives an empty list; malformed JSON throws from Gson instead.
        val blob = jsonProvider() ?: return emptyList()
        // The TypeToken keeps the element type, which is erased at runtime, so rows decode as
        // OperationDTO.
        val listType = object : TypeToken<List<OperationDTO>>() {}.type
        return gson.fromJson<List<OperationDTO>>(blob, listType) ?: emptyList()
    }

    private companion object {
        @Volatile
        private var instance: OfflineRepository? = null
    }
}
