// Stand-in for the manager (the shop's server that FastSale calls): plain HTTP on 127.0.0.1 with
// the paths of MicroinvestApiService and of the app's raw OkHttp calls. Not the real manager. Its
// licence check (POST /api/device/resolve) always refuses: no device ever gets a licence here.
package com.lanlavo.stubs.manager

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanlavo.fastsale.data.model.ApplicationLogInsertRequestDTO
import com.lanlavo.fastsale.data.model.BarcodeSuggestResponseDTO
import com.lanlavo.fastsale.data.model.BaseCurrencyDTO
import com.lanlavo.fastsale.data.model.CanCreatePartnerDTO
import com.lanlavo.fastsale.data.model.CreateCreditNoteRequestDTO
import com.lanlavo.fastsale.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastsale.data.model.CreateGoodRequestDTO
import com.lanlavo.fastsale.data.model.CreateGoodResponseDTO
import com.lanlavo.fastsale.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastsale.data.model.CreatePartnerResponseDTO
import com.lanlavo.fastsale.data.model.DeviceBootstrapDTO
import com.lanlavo.fastsale.data.model.FavoriteItemRequestDTO
import com.lanlavo.fastsale.data.model.MobileSyncLogRequestDTO
import com.lanlavo.fastsale.data.model.NextGoodsCodeDTO
import com.lanlavo.fastsale.data.model.OfflineAcctCountersResponseDTO
import com.lanlavo.fastsale.data.model.OfflineDeviceBackupRequestDTO
import com.lanlavo.fastsale.data.model.OfflineDeviceBackupStatusDTO
import com.lanlavo.fastsale.data.model.OfflineDiscardLogRequestDTO
import com.lanlavo.fastsale.data.model.OfflinePriceRuleDTO
import com.lanlavo.fastsale.data.model.OfflineSyncPackDTO
import com.lanlavo.fastsale.data.model.PartnerLookupInfoDTO
import com.lanlavo.fastsale.data.model.PartnerLookupRequestDTO
import com.lanlavo.fastsale.data.model.PartnerLookupResponseDTO
import com.lanlavo.fastsale.data.model.PriceRuleAppliedDTO
import com.lanlavo.fastsale.data.model.PriceRulePreviewBatchRequestDTO
import com.lanlavo.fastsale.data.model.PriceRulePreviewBatchResponseDTO
import com.lanlavo.fastsale.data.model.PriceRulePreviewResponseDTO
import com.lanlavo.fastsale.data.model.PriceRulesActiveCacheDTO
import com.lanlavo.fastsale.data.model.RecordEcrReceiptRequestDTO
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastsale.data.model.SwitchDeviceUserRequestDTO
import com.lanlavo.fastsale.data.model.SwitchDeviceUserResponseDTO
import com.lanlavo.fastsale.data.model.UpdateSalePriceRequestDTO
import com.lanlavo.fastsale.data.model.UserDTO
import com.lanlavo.fastsale.data.model.UserForObjectDTO
import com.lanlavo.fastsale.pricing.OfflinePriceRuleInterpreter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The manager stand-in. `ManagerStub(0).start()` listens on a free port of 127.0.0.1 ([port]);
 * point the app's manager_ip / manager_port at it. [data] is what it holds.
 */
class ManagerStub(port: Int = 0, seedFile: File = File(System.getProperty("manager.seed") ?: "stubs/manager/seed.json")) : Closeable {
    val data = ManagerData.load(seedFile)
    /** Every request as "METHOD /path status", in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    var verbose = false
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    val port: Int get() = server.address.port

    fun start(): ManagerStub {
        server.createContext("/") { ex -> handle(ex) }
        server.executor = executor
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private fun json(value: Any?, status: Int = 200) = Reply(status, gson.toJson(value).toByteArray())

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val reply = try {
            synchronized(data) { route(ex.requestMethod, path, Params(query), body, ex.requestHeaders.getFirst("X-Device-Id").orEmpty()) }
        } catch (e: ManagerError) {
            json(mapOf("message" to e.message), e.status)
        } catch (e: Exception) {
            json(mapOf("message" to "Грешка в заявката: ${e.message}"), 400)
        }
        requests += "${ex.requestMethod} $path ${reply.status}"
        if (verbose) println("${ex.requestMethod} ${ex.requestURI} -> ${reply.status}")
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private class Params(val q: Map<String, String>) {
        fun int(name: String): Int? = q[name]?.takeIf { it.isNotBlank() }?.toInt()
        fun need(name: String): Int = int(name) ?: throw ManagerError(400, "Липсва параметър $name.")
        fun str(name: String): String? = q[name]
    }

    private inline fun <reified T> parse(body: String): T =
        gson.fromJson(body, T::class.java) ?: throw ManagerError(400, "Празно тяло на заявката.")

    private fun route(method: String, path: String, p: Params, body: String, deviceId: String): Reply {
        val d = data
        val ok = mapOf("ok" to true)
        return when ("$method $path") {
            // The licence server: it never grants a licence, so nothing passes the app's gate.
            "POST /api/device/resolve" -> {
                val req = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: JsonObject()
                val name = req.get("device_name")?.asString?.trim().orEmpty()
                val device = if (name.isEmpty()) "това устройство" else "устройството „$name“"
                json(mapOf("valid" to false, "message" to "Няма активен лиценз за $device в Мениджъра."))
            }
            "GET /api/ping" -> json(ok)
            "GET /api/database/info" -> json(mapOf("database_name" to d.seed.databaseName))
            "GET /api/mobile-app/download" -> {
                val file = File(d.dir, d.seed.appPackage)
                if (d.seed.appPackage.isBlank() || !file.isFile) throw ManagerError(404, "Мениджърът няма пакет на приложението.")
                Reply(200, file.readBytes(), "application/vnd.android.package-archive")
            }
            "GET /api/mobile-app/users-for-object" ->
                json(d.usersForObject(p.need("object_id")).map { UserForObjectDTO(id = it.id, code = it.code, name = it.name) })
            // No device is registered (the licence check refuses all), so switching its user is refused too.
            "POST /api/mobile-app/switch-user" -> {
                val req = parse<SwitchDeviceUserRequestDTO>(body)
                val msg = if (d.user(req.userId) == null) "Няма потребител №${req.userId}." else "Устройството не е регистрирано в Мениджъра."
                json(SwitchDeviceUserResponseDTO(valid = false, message = msg))
            }
            "GET /api/proxy/items" -> json(d.items.take(p.int("limit") ?: Int.MAX_VALUE))
            "GET /api/proxy/items-groups" -> json(d.seed.itemGroups)
            "GET /api/proxy/items/images" -> json(d.imagesOf(p.str("code").orEmpty()).map { "http://127.0.0.1:$port/files/$it" })
            "GET /api/proxy/goods/next-code" -> json(NextGoodsCodeDTO(code = d.nextGoodsCode()))
            "GET /api/proxy/goods/suggest-barcode" -> {
                val bc = p.str("barcode").orEmpty().trim()
                val item = d.items.firstOrNull { bc.isNotEmpty() && bc in listOf(it.barcode, it.barcode2, it.barcode3) }
                json(
                    if (item != null) BarcodeSuggestResponseDTO(found = true, id = item.id, suggestedName = item.name, suggestedDeleted = item.deleted)
                    else BarcodeSuggestResponseDTO(found = false, message = "Баркод $bc не е намерен. Въведете име ръчно.")
                )
            }
            "POST /api/proxy/goods" -> json(CreateGoodResponseDTO(item = d.createGood(parse<CreateGoodRequestDTO>(body))))
            "POST /api/proxy/goods/sale-price" -> json(ok.also { d.updateSalePrice(parse<UpdateSalePriceRequestDTO>(body)) })
            "GET /api/proxy/vat-groups" -> json(d.seed.vatGroups)
            "GET /api/proxy/measures" -> json(d.seed.measures)
            "GET /api/proxy/partners" -> json(d.partnersWithBalance().take(p.int("limit") ?: Int.MAX_VALUE))
            "GET /api/proxy/partners-groups" -> json(d.seed.partnerGroups.take(p.int("limit") ?: Int.MAX_VALUE))
            "GET /api/proxy/partners/item-markers" -> json(d.itemMarkers(p.need("partner_id")))
            "GET /api/proxy/partners/can-create" -> json(CanCreatePartnerDTO(canCreatePartner = d.canCreatePartner(p.need("user_id"))))
            "POST /api/proxy/partners" -> json(CreatePartnerResponseDTO(partner = d.createPartner(parse<CreatePartnerRequestDTO>(body))))
            "POST /api/proxy/partners/lookup" -> {
                val q = parse<PartnerLookupRequestDTO>(body).query
                val f = d.lookupPartner(q)
                json(
                    if (f == null) PartnerLookupResponseDTO(ok = true, found = false, message = "Няма фирма по „${q.trim()}“.")
                    else PartnerLookupResponseDTO(
                        ok = true, found = true,
                        lookup = PartnerLookupInfoDTO(f.company, f.bulstat.orEmpty(), f.taxNo.orEmpty(), f.mol.orEmpty(), f.city.orEmpty(), f.address.orEmpty()),
                    )
                )
            }
            "GET /api/proxy/locations" -> json(d.seed.objects)
            "GET /api/proxy/locations-groups" -> json(d.seed.objectGroups)
            "GET /api/proxy/users" -> json(d.seed.users.map { UserDTO(id = it.id, name = it.name) })
            "GET /api/proxy/users-groups" -> json(d.seed.userGroups)
            "GET /api/proxy/store" -> json(d.storeOf(p.need("object_id")).take(p.int("limit") ?: Int.MAX_VALUE))
            "GET /api/proxy/currency" -> json(BaseCurrencyDTO(currency = d.seed.baseCurrency))
            "POST /api/proxy/favorites/add" -> json(ok.also { d.favorite(parse<FavoriteItemRequestDTO>(body), add = true) })
            "POST /api/proxy/favorites/remove" -> json(ok.also { d.favorite(parse<FavoriteItemRequestDTO>(body), add = false) })
            "GET /api/proxy/price-rules/active" -> json(PriceRulesActiveCacheDTO(rules = d.seed.priceRules))
            "POST /api/proxy/price-rules/preview-batch" -> json(previewPrices(parse<PriceRulePreviewBatchRequestDTO>(body)))
            "GET /api/proxy/operations" -> json(
                d.operations(p.int("operation_type"), p.int("document_number"), p.int("object_id"), p.str("from"), p.str("to"), p.int("page_size") ?: 5000)
            )
            "POST /api/proxy/operations" -> {
                val doc = d.createOperation(gson.fromJson(body, Array<CreateOperationDTO>::class.java).toList())
                json(mapOf("acct" to doc.number, "document_number" to doc.number))
            }
            "GET /api/proxy/sale-documents-meta" -> json(
                d.saleDocumentsMeta(p.need("object_id"), p.int("user_id"), p.str("from"), p.str("to"), p.str("document_type_code").orEmpty())
            )
            "POST /api/proxy/invoices" -> json(mapOf("invoice_number" to d.invoice(parse<CreateInvoiceRequestDTO>(body))))
            "POST /api/proxy/credit-notes" -> json(mapOf("credit_note_number" to d.creditNote(parse<CreateCreditNoteRequestDTO>(body))))
            "POST /api/proxy/delivery-invoices" -> json(ok.also { d.deliveryInvoice(parse<CreateDeliveryInvoiceReceiptRequestDTO>(body)) })
            "POST /api/proxy/ecr-receipts" -> json(ok.also { d.recordReceipt(parse<RecordEcrReceiptRequestDTO>(body)) })
            "GET /api/proxy/ecr-receipts/last-unp" -> json(mapOf("unp" to d.lastUnp(p.need("user_id"), p.str("ecr_id").orEmpty())))
            "GET /api/proxy/payments" -> json(d.payments(p.need("operation_type"), p.need("partner_id"), p.str("date_from").orEmpty(), p.int("limit") ?: 5000))
            "POST /api/proxy/payments/settle" -> json(ok.also { d.settle(parse<SettlePaymentsRequestDTO>(body)) })
            "GET /api/proxy/offline/sync-pack" -> json(syncPack(p.need("object_id")))
            "GET /api/proxy/offline/open-debts" -> json(d.openDebts(p.need("object_id"), p.int("merchant_id")))
            "GET /api/proxy/offline/acct-counters" -> {
                val objectId = p.need("object_id")
                json(OfflineAcctCountersResponseDTO(ok = true, acctCounters = d.acctCounters(objectId), numberByObject = d.seed.numberDocumentsByObject))
            }
            "POST /api/proxy/offline/sync-log" -> json(ok.also { d.logs += "sync: " + gson.toJson(parse<MobileSyncLogRequestDTO>(body)) })
            "POST /api/proxy/offline/discard-log" -> json(ok.also { d.logs += "discard: " + gson.toJson(parse<OfflineDiscardLogRequestDTO>(body)) })
            "POST /api/proxy/application-log" -> json(ok.also { d.logs += "app: " + parse<ApplicationLogInsertRequestDTO>(body).message })
            "GET /api/proxy/offline/device-backup" -> {
                val (backup, entries) = d.restoredEntries(deviceId)
                json(OfflineDeviceBackupStatusDTO(restored = entries.isNotEmpty(), backupAt = backup?.clientSavedAt, entries = entries))
            }
            "POST /api/proxy/offline/device-backup" -> {
                val backup = parse<OfflineDeviceBackupRequestDTO>(body)
                d.backups[deviceId.ifEmpty { backup.deviceId }] = backup
                json(ok)
            }
            else -> when {
                method == "GET" && path.startsWith("/api/bootstrap/") ->
                    // Valid only for a licensed device, and there are none.
                    json(DeviceBootstrapDTO(valid = false, dataGeneration = d.seed.dataGeneration, mobileApp = d.mobileApp))
                method == "GET" && path.startsWith("/files/") -> {
                    val name = path.removePrefix("/files/")
                    val file = File(d.dir, name)
                    if (name.contains("..") || name !in d.seed.itemImages.values.flatten() || !file.isFile) throw ManagerError(404, "Няма файл $name.")
                    Reply(200, file.readBytes(), if (name.endsWith(".png")) "image/png" else "application/octet-stream")
                }
                else -> throw ManagerError(404, "Мениджърът няма $method $path.")
            }
        }
    }

    /** Runs the manager's price rules over each row with the app's own rule interpreter. */
    private fun previewPrices(req: PriceRulePreviewBatchRequestDTO): PriceRulePreviewBatchResponseDTO {
        OfflinePriceRuleInterpreter.prepareClassicRules(
            data.seed.priceRules.map { OfflinePriceRuleInterpreter.OfflinePriceRuleDef(it.id, it.name, it.formula, it.priority) }
        )
        var stop: String? = null
        val results = req.rows.map { r ->
            val e = OfflinePriceRuleInterpreter.evaluate(
                OfflinePriceRuleInterpreter.Row(
                    operationType = r.operationType, goodId = r.goodId, partnerId = r.partnerId, objectId = r.objectId,
                    price = r.priceOut, qtty = r.qtty, discount = r.discount, priceIn = r.priceIn, goodsGroup = r.goodsGroupCode,
                    partnerGroup = r.partnerGroup, objectGroup = r.objectGroup, userId = r.userId, userGroup = r.userGroup,
                    date = r.date.take(10), unpaidDocumentsSum = data.overdueSum(r.partnerId),
                )
            )
            if (stop == null) stop = e.stopMessage
            PriceRulePreviewResponseDTO(
                initialPrice = r.priceOut, finalPrice = e.price, finalQtty = e.qtty, finalDiscount = e.discount,
                appliedRules = e.appliedRules.map { PriceRuleAppliedDTO(name = it.name, priority = it.priority) },
            )
        }
        return PriceRulePreviewBatchResponseDTO(results = results, stopMessage = stop)
    }

    /** Everything one object needs to work offline, as the manager holds it now. */
    private fun syncPack(objectId: Int): OfflineSyncPackDTO {
        val d = data
        val from = LocalDate.now().minusDays(d.seed.operationsWindowDays.toLong() - 1).toString()
        return OfflineSyncPackDTO(
            ok = true, syncedAt = Instant.now().toString(), objectId = objectId, dataGeneration = d.seed.dataGeneration,
            workMode = d.seed.workMode, numberByObject = d.seed.numberDocumentsByObject, acctCounters = d.acctCounters(objectId),
            items = d.items, itemGroups = d.seed.itemGroups, partners = d.partnersWithBalance(), partnerGroups = d.seed.partnerGroups,
            locations = d.seed.objects, locationGroups = d.seed.objectGroups, users = d.seed.users.map { UserDTO(id = it.id, name = it.name) },
            userGroups = d.seed.userGroups, store = d.storeOf(objectId),
            priceRules = d.seed.priceRules.map { OfflinePriceRuleDTO(it.id, it.name, it.formula, it.priority) },
            deliveryRequests = d.operations(12, null, objectId, from, null, 5000),
            customerOrders = d.operations(19, null, objectId, from, null, 5000),
            operationsWindowDays = d.seed.operationsWindowDays, baseCurrency = d.seed.baseCurrency, openDebts = d.openDebts(objectId, null),
        )
    }

    companion object {
        /** `mvn -q test-compile exec:java` (see README): serves on 127.0.0.1:18701 until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = ManagerStub(args.firstOrNull()?.toInt() ?: 18701).apply { verbose = true }.start()
            println("Manager stand-in on http://127.0.0.1:${stub.port}/ (seed ${File(System.getProperty("manager.seed") ?: "stubs/manager/seed.json").absolutePath}); Ctrl+C stops it.")
            Thread.currentThread().join()
        }
    }
}
