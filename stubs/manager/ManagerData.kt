// Stand-in for the manager (the shop's server that FastSale calls): its data and bookkeeping.
// Not the real manager: an in-memory store loaded from seed.json, changed only by what the app
// sends, so every list, document, debt and quantity it serves is computed from what it holds.
package com.lanlavo.stubs.manager

import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.CreateCreditNoteRequestDTO
import com.lanlavo.fastsale.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastsale.data.model.CreateGoodRequestDTO
import com.lanlavo.fastsale.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastsale.data.model.FavoriteItemRequestDTO
import com.lanlavo.fastsale.data.model.GoodsGroupDTO
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.LocalOpenDebt
import com.lanlavo.fastsale.data.model.LocationDTO
import com.lanlavo.fastsale.data.model.MeasureOptionDTO
import com.lanlavo.fastsale.data.model.MobileAppBootstrapDTO
import com.lanlavo.fastsale.data.model.NomenclatureGroupDTO
import com.lanlavo.fastsale.data.model.OfflineAcctCounterDTO
import com.lanlavo.fastsale.data.model.OfflineDeviceBackupRequestDTO
import com.lanlavo.fastsale.data.model.OfflineDeviceBackupRestoredEntryDTO
import com.lanlavo.fastsale.data.model.OfflinePriceRuleDTO
import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PartnerItemMarkerDTO
import com.lanlavo.fastsale.data.model.PartnersGroupDTO
import com.lanlavo.fastsale.data.model.PaymentDTO
import com.lanlavo.fastsale.data.model.PaymentTypeDTO
import com.lanlavo.fastsale.data.model.RecordEcrReceiptRequestDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.data.model.UpdateSalePriceRequestDTO
import com.lanlavo.fastsale.data.model.VatGroupDTO
import com.lanlavo.fastsale.util.OperationDocumentTotals
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/** A refusal the manager answers with [status] and [message] (the app shows or matches the text). */
class ManagerError(val status: Int, message: String) : Exception(message)

/** seed.json: DTO-shaped lists plus the few settings and documents the manager starts with. */
class Seed(
    val databaseName: String = "",
    val baseCurrency: String = "EUR",
    val dataGeneration: Long = 1,
    val vatIncluded: Boolean = true,
    val numberDocumentsByObject: Boolean = false,
    val allowNegativeStore: Boolean = false,
    val workMode: Int = 0,
    val paymentTermDays: Int = 0,
    val operationsWindowDays: Int = 7,
    val mobileApp: MobileAppBootstrapDTO = MobileAppBootstrapDTO(),
    val appPackage: String = "",
    val objects: List<LocationDTO> = emptyList(),
    val objectGroups: List<NomenclatureGroupDTO> = emptyList(),
    val users: List<SeedUser> = emptyList(),
    val userGroups: List<NomenclatureGroupDTO> = emptyList(),
    val partners: List<PartnerDTO> = emptyList(),
    val partnerGroups: List<PartnersGroupDTO> = emptyList(),
    /** Favourite goods by partner id, in their order. */
    val favorites: Map<Int, List<Int>> = emptyMap(),
    val items: List<ItemDTO> = emptyList(),
    val itemGroups: List<GoodsGroupDTO> = emptyList(),
    val itemImages: Map<String, List<String>> = emptyMap(),
    val vatGroups: List<VatGroupDTO> = emptyList(),
    val measures: List<MeasureOptionDTO> = emptyList(),
    val store: List<StoreDTO> = emptyList(),
    val paymentTypes: List<PaymentTypeDTO> = emptyList(),
    val priceRules: List<OfflinePriceRuleDTO> = emptyList(),
    val documents: List<SeedDocument> = emptyList(),
)

class SeedUser(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val groupId: Int = 0,
    val objectIds: List<Int> = emptyList(),
    val canCreatePartner: Boolean = true,
)

/** A document the manager already holds: its rows as the app would send them, dated [daysAgo]. */
class SeedDocument(
    val daysAgo: Int = 0,
    val paid: Double = 0.0,
    val rows: List<CreateOperationDTO> = emptyList(),
)

/** One document held by the manager (its rows are kept as the app sent them). */
class Doc(
    val operationType: Int,
    val number: Int,
    val objectId: Int,
    val partnerId: Int,
    val userId: Int,
    val date: String,
    val userRealTime: String,
    val clientOpId: String?,
    val rows: List<CreateOperationDTO>,
    val total: Double,
) {
    var paid = 0.0
    var invoiceNumber: String? = null
    var invoiceDate: String? = null
    var creditNoteNumber: String? = null
    var relatedInvoiceNumber: String? = null
    var relatedInvoiceDate: String? = null
    var fiscalReceipt: RecordEcrReceiptRequestDTO? = null
    val open: Double get() = if (operationType in DEBT_TYPES && partnerId > 0) OperationDocumentTotals.roundMoney(total - paid) else 0.0

    companion object {
        /** Documents that leave an amount to settle with the partner. */
        val DEBT_TYPES = setOf(1, 2, 16, 26, 27, 34, 42)
    }
}

class ManagerData(val seed: Seed, val dir: File) {
    val items = seed.items.toMutableList()
    val partners = seed.partners.toMutableList()
    val store = seed.store.toMutableList()
    val docs = mutableListOf<Doc>()
    var mobileApp = seed.mobileApp
    /** Last number used per (operation type, object or 0); type 101 numbers invoices and credit notes. */
    private val lastNumber = HashMap<Pair<Int, Int>, Int>()
    val favorites = seed.favorites.mapValuesTo(HashMap()) { LinkedHashSet(it.value) }
    val backups = HashMap<String, OfflineDeviceBackupRequestDTO>()
    val logs = mutableListOf<String>()
    private val gson = Gson()

    init {
        val today = LocalDate.now()
        for (d in seed.documents) {
            val date = today.minusDays(d.daysAgo.toLong()).toString()
            val rows = d.rows.map { it.copy(date = date, userRealTime = "$date 10:00:00") }
            createOperation(rows, applyStock = false).paid = d.paid
        }
    }

    // --- look-ups ---

    fun item(id: Int) = items.firstOrNull { it.id == id }
    fun partner(id: Int?) = partners.firstOrNull { it.id == id }
    fun user(id: Int?) = seed.users.firstOrNull { it.id == id }
    fun objectName(id: Int) = seed.objects.firstOrNull { it.id == id }?.name
    fun doc(type: Int, number: Int) = docs.firstOrNull { it.operationType == type && it.number == number }
    fun imagesOf(code: String): List<String> = seed.itemImages[code].orEmpty()

    /** Partners with their balance: what is still open on their documents. */
    fun partnersWithBalance(): List<PartnerDTO> = partners.map { p ->
        p.copy(balance = OperationDocumentTotals.roundMoney(docs.filter { it.partnerId == p.id }.sumOf { it.open }))
    }

    fun canCreatePartner(userId: Int) = (user(userId) ?: throw ManagerError(404, "Няма потребител №$userId.")).canCreatePartner

    fun usersForObject(objectId: Int) = seed.users.filter { it.objectIds.isEmpty() || objectId in it.objectIds }

    fun storeOf(objectId: Int): List<StoreDTO> = store.filter { it.objectId == objectId && abs(it.quantity ?: 0.0) > 1e-9 }

    fun nextGoodsCode(): String {
        val max = items.mapNotNull { it.code?.trim()?.toLongOrNull() }.maxOrNull() ?: 0L
        return (max + 1).toString()
    }

    // --- numbering ---

    private fun numberKey(type: Int, objectId: Int) = type to if (seed.numberDocumentsByObject) objectId else 0
    fun lastNumber(type: Int, objectId: Int) = lastNumber[numberKey(type, objectId)] ?: 0
    private fun use(type: Int, objectId: Int, number: Int) {
        val key = numberKey(type, objectId)
        lastNumber[key] = maxOf(lastNumber[key] ?: 0, number)
    }

    fun acctCounters(objectId: Int) = listOf(1, 2, 16, 27, 34, 42, 101).map { type ->
        val last = lastNumber(type, objectId)
        OfflineAcctCounterDTO(operationType = type, objectId = objectId, nextAcct = last + 1, maxAcct = last)
    }

    /**
     * A requested number must be the next one (or, with gaps allowed, any free one above the last);
     * a number already taken is refused with "вече съществува".
     */
    private fun takeNumber(type: Int, objectId: Int, requested: Int?, field: String, taken: (Int) -> Boolean, allowGaps: Boolean = false): Int {
        val next = lastNumber(type, objectId) + 1
        val number = requested?.takeIf { it > 0 } ?: next
        if (taken(number)) throw ManagerError(409, "$field $number вече съществува.")
        if (number != next && !(allowGaps && number > next)) {
            throw ManagerError(409, "$field $number не съвпада с очаквания номер $next.")
        }
        use(type, objectId, number)
        return number
    }

    // --- documents ---

    /** Stores one document; the same client_op_id again gives back the document already stored. */
    fun createOperation(rows: List<CreateOperationDTO>, applyStock: Boolean = true): Doc {
        val head = rows.firstOrNull() ?: throw ManagerError(400, "Документът няма редове.")
        head.clientOpId?.takeIf { it.isNotBlank() }?.let { op -> docs.firstOrNull { it.clientOpId == op }?.let { return it } }
        if (seed.objects.none { it.id == head.objectId }) throw ManagerError(400, "Няма обект №${head.objectId}.")
        rows.firstOrNull { item(it.goodId) == null }?.let { throw ManagerError(400, "Няма стока с id ${it.goodId}.") }
        val sign = stockSign(head.operationType)
        if (applyStock && sign < 0 && !seed.allowNegativeStore) {
            rows.groupBy { it.goodId }.forEach { (goodId, lines) ->
                val have = store.filter { it.objectId == head.objectId && it.goodId == goodId }.sumOf { it.quantity ?: 0.0 }
                if (lines.sumOf { abs(it.qtty) } > have + 1e-9) {
                    throw ManagerError(409, "Недостатъчна наличност на „${item(goodId)?.name}“: ${fmt(have)}.")
                }
            }
        }
        val number = takeNumber(head.operationType, head.objectId, head.requestedAcct, "requested_acct", { n -> doc(head.operationType, n) != null })
        val now = LocalDateTime.now()
        val total = OperationDocumentTotals.totalFromSubmitRows(rows, seed.vatIncluded) { item(it)?.vatRatePercent ?: 0.0 }
        val doc = Doc(
            operationType = head.operationType, number = number, objectId = head.objectId, partnerId = head.partnerId ?: 0,
            userId = head.userId, date = head.date.ifBlank { now.toLocalDate().toString() },
            userRealTime = head.userRealTime?.takeIf { it.isNotBlank() } ?: now.format(SQL_TIME),
            clientOpId = head.clientOpId?.takeIf { it.isNotBlank() }, rows = rows, total = total,
        )
        docs += doc
        if (applyStock && sign != 0) rows.forEach { moveStock(doc.objectId, it, sign) }
        // A transfer: what leaves the object for the partner that stands for another object comes into that object.
        if (applyStock && head.operationType == 2) transferTarget(doc)?.let { target -> rows.forEach { moveStock(target, it, 1) } }
        if (head.operationType == 1 || head.operationType == 42) {
            rows.forEach { r -> replaceItem(r.goodId) { it.copy(lastDeliveryPriceIn = r.priceIn, priceIn = r.priceIn) } }
        }
        return doc
    }

    /** The object a document of [doc]'s partner goes to: the other object named as the partner. */
    fun transferTarget(doc: Doc): Int? {
        val company = partner(doc.partnerId)?.company?.trim() ?: return null
        return seed.objects.firstOrNull { it.id != doc.objectId && it.name.trim().equals(company, ignoreCase = true) }?.id
    }

    /** As the app counts stock: deliveries, storno and credit add, sales take away, the rest leave it. */
    private fun stockSign(type: Int) = when (type) {
        1, 42, 34, 27 -> 1
        2, 16 -> -1
        else -> 0
    }

    private fun moveStock(objectId: Int, row: CreateOperationDTO, sign: Int) {
        val qty = abs(row.qtty) * sign
        val lot = row.lot.ifBlank { "NA" }
        val candidates = store.filter { it.objectId == objectId && it.goodId == row.goodId }
        val match = candidates.firstOrNull { row.lotId != null && row.lotId != 0 && it.lotId == row.lotId }
            ?: candidates.firstOrNull { (it.lot ?: "NA").ifBlank { "NA" }.equals(lot, true) && (sign < 0 || abs((it.price ?: 0.0) - row.priceIn) < 1e-6) }
            ?: if (sign < 0) candidates.sortedBy { it.endDate ?: "9999" }.firstOrNull { (it.quantity ?: 0.0) > 1e-9 } ?: candidates.firstOrNull() else null
        if (match != null) {
            store[store.indexOf(match)] = match.copy(quantity = (match.quantity ?: 0.0) + qty)
        } else {
            store += StoreDTO(
                objectId = objectId, goodId = row.goodId, quantity = qty, price = row.priceIn, lot = lot,
                lotId = (store.mapNotNull { it.lotId }.maxOrNull() ?: 0) + 1, endDate = row.lotEndDate,
                serialNumber = row.lotSerialNo, productionDate = row.lotProductionDate, storageLocation = row.storageLocation,
            )
        }
    }

    private fun replaceItem(id: Int, change: (ItemDTO) -> ItemDTO) {
        val i = items.indexOfFirst { it.id == id }
        if (i >= 0) items[i] = change(items[i])
    }

    fun operations(type: Int?, number: Int?, objectId: Int?, from: String?, to: String?, limit: Int): List<OperationDTO> {
        var rowId = 0
        return docs.flatMap { d -> d.rows.map { d to it } }
            .map { (d, r) -> Triple(d, r, ++rowId) }
            .filter { (d, _, _) ->
                (type == null || d.operationType == type) && (number == null || d.number == number) &&
                    (objectId == null || objectId <= 0 || d.objectId == objectId) &&
                    (from.isNullOrBlank() || d.date.take(10) >= from.take(10)) &&
                    // A time in [to] ends the period before it (the app's [from, to)); a bare date takes that whole day.
                    (to.isNullOrBlank() || if (to.length > 10) d.userRealTime < to else d.date.take(10) <= to)
            }
            .take(limit)
            .map { (d, r, id) -> operationRow(d, r, id) }
    }

    /** A line carries its prices after the discount, the purchase price so only for a delivery. */
    private fun operationRow(d: Doc, r: CreateOperationDTO, id: Int): OperationDTO {
        val p = partner(d.partnerId)
        val good = item(r.goodId)
        val net = 1.0 - r.discount.coerceIn(0.0, 100.0) / 100.0
        return OperationDTO(
            id = id, operationType = d.operationType, fiscalDocNumber = d.number, srcDocId = r.srcDocId,
            date = d.date, userRealTime = d.userRealTime,
            partnerId = d.partnerId.takeIf { it > 0 }, partnerName = p?.company, partnerCompany = p?.company,
            partnerBulstat = p?.bulstat, partnerCity = p?.city, partnerAddress = p?.address, partnerMol = p?.mol,
            partnerTaxNo = p?.taxNo, objectId = d.objectId, objectName = objectName(d.objectId),
            userId = d.userId, userName = user(d.userId)?.name,
            goodId = r.goodId, goodName = good?.name ?: r.goodName, goodCatalog1 = good?.catalog1, itemId = r.goodId,
            itemName = good?.name ?: r.goodName, measure = good?.measure, qtty = r.qtty, quantity = r.qtty,
            priceIn = if (d.operationType == 1 || d.operationType == 42) r.priceIn * net else r.priceIn,
            priceOut = r.priceOut * net, discount = r.discount, vatRate = good?.vatRatePercent,
            vatGroup = good?.vatGroup, lot = r.lot, lotId = r.lotId, lotEndDate = r.lotEndDate,
            lotProductionDate = r.lotProductionDate, storageLocation = r.storageLocation, note = r.note,
        )
    }

    /** Documents of one report kind, for one object and user, whose time falls in [from, to). */
    fun saleDocumentsMeta(objectId: Int, userId: Int?, from: String?, to: String?, kind: String): List<SaleDocumentMetaDTO> {
        val types = when (kind) {
            "sale" -> setOf(2, 16)
            "delivery" -> setOf(1, 42)
            "storno" -> setOf(34)
            "reclamation" -> setOf(27)
            "credit_note" -> setOf(27, 34)
            else -> throw ManagerError(400, "Непознат вид документи: $kind.")
        }
        return docs.filter { d ->
            d.operationType in types && (objectId <= 0 || d.objectId == objectId) && (userId == null || d.userId == userId) &&
                (from.isNullOrBlank() || d.userRealTime >= from) && (to.isNullOrBlank() || d.userRealTime < to) &&
                (kind != "credit_note" || d.creditNoteNumber != null) && (kind != "reclamation" || d.creditNoteNumber == null)
        }.map { d ->
            SaleDocumentMetaDTO(
                operationType = d.operationType, documentNumber = d.number, documentDate = d.date, userRealTime = d.userRealTime,
                partnerId = d.partnerId, partnerName = partner(d.partnerId)?.company, documentTotal = d.total, openAmount = d.open,
                hasInvoice = d.invoiceNumber != null || d.creditNoteNumber != null, isInvoice = d.creditNoteNumber != null,
                invoiceNumber = d.invoiceNumber ?: d.creditNoteNumber, relatedInvoiceNumber = d.relatedInvoiceNumber,
                relatedInvoiceDate = d.relatedInvoiceDate, hasFiscalBon = d.fiscalReceipt != null,
            )
        }
    }

    private fun dueDate(d: Doc): String = LocalDate.parse(d.date.take(10)).plusDays(seed.paymentTermDays.toLong()).toString()

    fun openDebts(objectId: Int, partnerId: Int?): List<LocalOpenDebt> =
        docs.filter { abs(it.open) > 0.005 && (objectId <= 0 || it.objectId == objectId) && (partnerId == null || it.partnerId == partnerId) }
            .map { LocalOpenDebt(partnerId = it.partnerId, operationType = it.operationType, documentNumber = it.number, openAmount = it.open, date = it.date, endDate = dueDate(it)) }

    fun payments(type: Int, partnerId: Int, dateFrom: String, limit: Int): List<PaymentDTO> =
        docs.filter { it.operationType == type && it.partnerId == partnerId && abs(it.open) > 0.005 && it.date.take(10) >= dateFrom.take(10) }
            .take(limit)
            .map { PaymentDTO(operationType = it.operationType, documentNumber = it.number, objectId = it.objectId, date = it.date, endDate = dueDate(it), openAmount = it.open) }

    /** Overdue unpaid sales of a partner: the UNPAID of the price rules. */
    fun overdueSum(partnerId: Int): Double {
        val today = LocalDate.now().toString()
        return docs.filter { it.partnerId == partnerId && it.operationType in setOf(2, 16, 26) && it.open > 0.01 && dueDate(it) < today }.sumOf { it.open }
    }

    /** Pays the listed documents (each its amount, or what remains), or the oldest open ones when none is listed. */
    fun settle(req: SettlePaymentsRequestDTO) {
        if (req.amount <= 0.0) throw ManagerError(400, "Сумата за плащане трябва да е положителна.")
        if (seed.paymentTypes.none { it.id == req.paymentType }) throw ManagerError(400, "Непознат вид плащане ${req.paymentType}.")
        val targets = if (req.documents.isEmpty()) {
            docs.filter { it.partnerId == req.partnerId && it.open > 0.005 }.sortedBy { it.date }.map { it to null }
        } else {
            req.documents.map { r -> (doc(r.operationType, r.documentNumber) ?: throw ManagerError(404, "Документ ${r.operationType}/${r.documentNumber} не е намерен.")) to r.amount }
        }
        var remaining = req.amount
        for ((d, amount) in targets) {
            if (remaining <= 0.005) break
            val pay = minOf(amount ?: abs(d.open), remaining)
            d.paid += if (d.open < 0) -pay else pay
            remaining -= pay
        }
    }

    fun invoice(req: CreateInvoiceRequestDTO): String {
        val sales = req.sales.map { s -> doc(s.operationType, s.documentNumber) ?: throw ManagerError(404, "Продажба ${s.documentNumber} не е намерена.") }
        if (sales.isEmpty()) throw ManagerError(400, "Няма продажби за фактуриране.")
        sales.firstOrNull { it.invoiceNumber != null }?.let { throw ManagerError(409, "Продажба ${it.number} вече е фактурирана (${it.invoiceNumber}).") }
        val n = takeNumber(101, req.objectId, req.invoiceNumber?.trim()?.toIntOrNull(), "requested_invoice_number", ::invoiceTaken, req.allowOfflineNumberGaps)
        val number = n.toString().padStart(10, '0')
        sales.forEach { it.invoiceNumber = number; it.invoiceDate = LocalDate.now().toString() }
        return number
    }

    fun creditNote(req: CreateCreditNoteRequestDTO): String {
        val d = doc(req.creditNote.operationType, req.creditNote.documentNumber)
            ?: throw ManagerError(404, "Документ ${req.creditNote.documentNumber} не е намерен.")
        if (d.creditNoteNumber != null) throw ManagerError(409, "За документа вече има издаден документ ${d.creditNoteNumber}.")
        val n = takeNumber(101, req.objectId, req.creditNoteNumber?.trim()?.toIntOrNull(), "requested_credit_note_number", ::invoiceTaken, req.allowOfflineNumberGaps)
        d.creditNoteNumber = n.toString().padStart(10, '0')
        d.relatedInvoiceNumber = req.relatedInvoiceNumber
        d.relatedInvoiceDate = req.relatedInvoiceDate
        return d.creditNoteNumber!!
    }

    private fun invoiceTaken(n: Int) = docs.any { it.invoiceNumber?.toIntOrNull() == n || it.creditNoteNumber?.toIntOrNull() == n }

    fun deliveryInvoice(req: CreateDeliveryInvoiceReceiptRequestDTO) {
        val deliveries = req.deliveries.map { r -> doc(r.operationType, r.documentNumber) ?: throw ManagerError(404, "Доставка ${r.documentNumber} не е намерена.") }
        deliveries.firstOrNull { it.invoiceNumber != null }?.let { throw ManagerError(409, "За доставка ${it.number} вече има регистрирана фактура ${it.invoiceNumber}.") }
        deliveries.forEach { it.invoiceNumber = req.invoiceNumber; it.invoiceDate = req.invoiceDate }
    }

    fun recordReceipt(req: RecordEcrReceiptRequestDTO) {
        (doc(req.operationType, req.documentNumber) ?: throw ManagerError(404, "Документ ${req.documentNumber} не е намерен.")).fiscalReceipt = req
    }

    /** The highest UNP recorded with the user's receipts on the device [ecrId] (its serial), or null. */
    fun lastUnp(userId: Int, ecrId: String): String? = docs.filter { it.userId == userId }
        .mapNotNull { it.fiscalReceipt?.unp?.takeIf { u -> u.startsWith("$ecrId-") } }
        .maxByOrNull { it.substringAfterLast('-').toLongOrNull() ?: 0L }

    // --- nomenclatures the app adds to ---

    fun createPartner(req: CreatePartnerRequestDTO): PartnerDTO {
        if (req.company.isBlank()) throw ManagerError(400, "Името на фирмата е задължително.")
        req.bulstat?.trim()?.takeIf { it.isNotEmpty() }?.let { b ->
            if (partners.any { it.bulstat == b }) throw ManagerError(409, "Партньор с ЕИК $b вече съществува.")
        }
        val code = req.code?.takeIf { it.isNotBlank() } ?: ((partners.mapNotNull { it.code?.toIntOrNull() }.maxOrNull() ?: 0) + 1).toString()
        val p = PartnerDTO(
            id = (partners.maxOfOrNull { it.id } ?: 0) + 1, code = code, company = req.company.trim(), mol = req.mol, city = req.city,
            address = req.address, phone = req.phone, email = req.email, bulstat = req.bulstat, taxNo = req.taxNo,
            groupId = req.groupId.takeIf { it > 0 }, priceGroup = req.priceGroup, partnerType = if (req.isSupplier) 2 else 1,
        )
        partners += p
        return p
    }

    fun lookupPartner(query: String): PartnerDTO? {
        val q = query.trim()
        return partners.firstOrNull { !it.deleted && (it.bulstat == q || it.taxNo.equals(q, true) || it.taxNo.equals("BG$q", true)) }
            ?: partners.firstOrNull { !it.deleted && q.length >= 3 && it.company.contains(q, true) }
    }

    fun createGood(req: CreateGoodRequestDTO): ItemDTO {
        if (req.name.isBlank()) throw ManagerError(400, "Името на стоката е задължително.")
        val barcode = req.barcode1?.trim()?.takeIf { it.isNotEmpty() }
        items.firstOrNull { barcode != null && barcode in listOf(it.barcode, it.barcode2, it.barcode3) }
            ?.let { throw ManagerError(409, "Баркод $barcode вече е на „${it.name}“.") }
        val group = seed.itemGroups.firstOrNull { it.id == req.groupId }
        val vat = seed.vatGroups.firstOrNull { it.id == req.vatGroupId } ?: seed.vatGroups.firstOrNull()
        val item = ItemDTO(
            id = (items.maxOfOrNull { it.id } ?: 0) + 1, code = req.code?.takeIf { it.isNotBlank() } ?: nextGoodsCode(),
            barcode = barcode, catalog1 = req.catalog1, name = req.name.trim(), description = req.description, measure = req.measure,
            vatGroup = vat?.name, vatRatePercent = vat?.vatRatePercent, groupId = group?.id, group = group?.code,
        )
        items += item
        return item
    }

    /** The catalog sale price of one price group (1 wholesale, 3 VIP, 4 second list, else retail). */
    fun updateSalePrice(req: UpdateSalePriceRequestDTO) {
        if (item(req.itemId) == null) throw ManagerError(404, "Няма стока с id ${req.itemId}.")
        replaceItem(req.itemId) {
            when (req.objectPriceGroup) {
                1 -> it.copy(saleOpt = req.newPrice)
                3 -> it.copy(saleVip = req.newPrice)
                4 -> it.copy(saleAtLang = req.newPrice)
                else -> it.copy(sale = req.newPrice)
            }
        }
    }

    fun favorite(req: FavoriteItemRequestDTO, add: Boolean) {
        if (partner(req.partnerId) == null || item(req.goodId) == null) throw ManagerError(404, "Непознат партньор или стока.")
        val set = favorites.getOrPut(req.partnerId) { LinkedHashSet() }
        if (add) set += req.goodId else set -= req.goodId
    }

    /**
     * A partner's item markers: 72 (picked) for the goods of its sales, 71 with their order for its
     * favourites; a good it bought stays 72, as the app keeps it when a favourite is added.
     */
    fun itemMarkers(partnerId: Int): List<PartnerItemMarkerDTO> {
        val bought = docs.filter { it.partnerId == partnerId && it.operationType in setOf(2, 16) }.flatMap { d -> d.rows.map { it.goodId } }.toSet()
        val favourites = favorites[partnerId].orEmpty().filter { it !in bought }
        return bought.map { PartnerItemMarkerDTO(goodId = it, markerType = 72) } +
            favourites.mapIndexed { i, id -> PartnerItemMarkerDTO(goodId = id, markerType = 71, favoriteOrder = (i + 1).toDouble()) }
    }

    // --- the device's backup ---

    /** Entries of the device's last backup whose documents the manager already holds (by client_op_id). */
    fun restoredEntries(deviceId: String): Pair<OfflineDeviceBackupRequestDTO?, List<OfflineDeviceBackupRestoredEntryDTO>> {
        val backup = backups[deviceId] ?: return null to emptyList()
        val held = docs.mapNotNull { it.clientOpId }.toSet()
        return backup to backup.outboxItems.mapNotNull { e ->
            val op = runCatching { gson.fromJson(e.payloadJson, Array<CreateOperationDTO>::class.java)?.firstOrNull()?.clientOpId }.getOrNull()
            if (op == null || op !in held) return@mapNotNull null
            OfflineDeviceBackupRestoredEntryDTO(id = e.id, kind = e.kind, operationType = e.operationType, clientAcct = e.clientAcct, createdAtEpochMs = e.createdAtEpochMs, clientOpId = op)
        }
    }

    companion object {
        val SQL_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        fun fmt(v: Double) = String.format(java.util.Locale.ROOT, "%.3f", v).trimEnd('0').trimEnd('.')

        fun load(seedFile: File): ManagerData =
            ManagerData(Gson().fromJson(seedFile.readText(), Seed::class.java), seedFile.absoluteFile.parentFile)
    }
}
