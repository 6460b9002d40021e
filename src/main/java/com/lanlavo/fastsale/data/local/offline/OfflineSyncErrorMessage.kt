/*
 * Turns failed entries of the offline sync outbox into Bulgarian error cards for the user.
 * toDisplayItem parses the entry's kind and runs its lastError text through explain, which gives a
 * summary and a suggestion. It also runs lastError through the classifier predicates to set flags
 * for renumbering and invoice gaps. documentLabel and buildTechnicalDetail read payloadJson with
 * the Gson instance the caller passes in, picking the payload type from the kind. The object holds
 * no state, and every text check trims and lowercases the message first, so classification depends
 * only on substrings of the server's error text.
 */
package com.lanlavo.fastsale.data.local.offline

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.OfflineCreditNoteInvoiceOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineFavoriteOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineGoodOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineInvoiceOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.data.model.OfflinePartnerOutboxPayload
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Превод на грешки на опашката до Microinvest на български.
 */
object OfflineSyncErrorMessage {

    /**
     * Short Bulgarian caption for each kind, also used by documentLabel as the prefix of its
     * generic "№" label; any kind not listed falls back to its enum constant name.
     */
    fun kindLabel(kind: OfflineOutboxKind): String = when (kind) {
        OfflineOutboxKind.GOOD -> "Стока"
        OfflineOutboxKind.PARTNER -> "Партньор"
        OfflineOutboxKind.FAVORITE -> "Любима стока"
        OfflineOutboxKind.DELIVERY -> "Доставка"
        OfflineOutboxKind.SALE -> "Продажба"
        OfflineOutboxKind.STORNO -> "Сторно"
        OfflineOutboxKind.CREDIT -> "Кредитно известие"
        OfflineOutboxKind.RECLAMATION -> "Рекламация"
        OfflineOutboxKind.INVOICE -> "Фактура"
        OfflineOutboxKind.CREDIT_NOTE_INVOICE -> "КИ (фактура)"
        OfflineOutboxKind.SETTLEMENT -> "Разплащане"
        OfflineOutboxKind.FISCAL_ECR -> "Фискален бон (ECR)"
        OfflineOutboxKind.DELIVERY_INVOICE -> "Получена фактура"
        else -> kind.name
    }

    /**
     * Consequence text shown before the user removes an entry from the queue; kinds without a
     * specific sentence get the generic "will be removed from the sync queue" text.
     */
    fun discardWarning(kind: OfflineOutboxKind): String = when (kind) {
        OfflineOutboxKind.GOOD ->
            "Стоката няма да се създаде в Microinvest. Документите с нея може да не се качат."
        OfflineOutboxKind.PARTNER ->
            "Партньорът няма да се създаде в Microinvest. Документите с този клиент може да не се качат."
        OfflineOutboxKind.FAVORITE ->
            "Промяната на Любими няма да се запише в Microinvest."
        OfflineOutboxKind.SALE ->
            "Продажбата ще изчезне от локалните справки. Свързаното разплащане в опашката също ще бъде премахнато. " +
                "Наличността няма да се коригира автоматично — проверете склада в Microinvest."
        OfflineOutboxKind.DELIVERY ->
            "Доставката ще изчезне от локалните справки. Наличността няма да се коригира автоматично."
        OfflineOutboxKind.STORNO ->
            "Сторното ще изчезне от локалните справки. Проверете данните в Microinvest."
        OfflineOutboxKind.CREDIT ->
            "Кредитното известие ще изчезне от локалните справки."
        OfflineOutboxKind.RECLAMATION ->
            "Рекламацията ще изчезне от локалните справки."
        OfflineOutboxKind.INVOICE ->
            "Опитът за фактуриране ще бъде премахнат. Продажбата остава без издадена фактура."
        OfflineOutboxKind.CREDIT_NOTE_INVOICE ->
            "Опитът за КИ фактура ще бъде премахнат."
        OfflineOutboxKind.SETTLEMENT ->
            "Разплащането няма да се изпрати. Документът остава неплатен в Microinvest."
        OfflineOutboxKind.FISCAL_ECR ->
            "Записът за фискален бон (ECRReceipts) няма да се изпрати в Microinvest."
        OfflineOutboxKind.DELIVERY_INVOICE ->
            "Регистрацията на получена фактура ще бъде премахната."
        else ->
            "Записът ще бъде премахнат от опашката за синхронизация."
    }

    /**
     * A numbering mismatch needs both a requested_* field name and the phrase "не съвпада" in the
     * same message. For example, "Requested_Acct 15 не съвпада" lowercases to match the first
     * clause. A null or blank message becomes an empty string and returns false.
     */
    fun isNumberingError(raw: String?): Boolean {
        val m = raw?.trim().orEmpty().lowercase()
        return (m.contains("requested_acct") && m.contains("не съвпада")) ||
            (m.contains("requested_invoice_number") && m.contains("не съвпада")) ||
            (m.contains("requested_credit_note_number") && m.contains("не съвпада"))
    }

    /**
     * The message must name requested_acct, and the "already exists" wording is accepted in either
     * Bulgarian or English.
     */
    fun isRequestedAcctAlreadyExistsError(raw: String?): Boolean {
        val m = raw?.trim().orEmpty().lowercase()
        if (!m.contains("requested_acct")) return false
        return m.contains("вече съществува") || m.contains("already exists")
    }

    /**
     * Matches either the technical token emergency_restore or the Bulgarian "already restored from
     * backup" phrase.
     */
    fun isEmergencyRestoredError(raw: String?): Boolean {
        val m = raw?.trim().orEmpty().lowercase()
        return m.contains("emergency_restore") || m.contains("вече е възстановена от бекъп")
    }

    fun isSaleAlreadyInvoicedError(raw: String?): Boolean {
        val m = raw?.trim().orEmpty().lowercase()
        // The English branch is loose: "already" and "invoic" may appear anywhere, so "invoice
        // already sent" also matches.
        return m.contains("вече е фактурирана") || (m.contains("already") && m.contains("invoic"))
    }

    fun isCreditNoteAlreadyIssuedError(raw: String?): Boolean {
        val m = raw?.trim().orEmpty().lowercase()
        // The second clause matches any message containing both "кредитно" and "вече", not only
        // the exact "already issued document" phrase.
        return m.contains("вече има издаден документ") || (m.contains("кредитно") && m.contains("вече"))
    }

    fun isDeliveryInvoiceAlreadyRegisteredError(raw: String?): Boolean {
        val m = raw?.trim().orEmpty().lowercase()
        // Accepts either of two Bulgarian phrasings that say a received invoice is already
        // registered.
        return m.contains("вече е регистрирана") || m.contains("вече има регистрирана фактура")
    }

    /**
     * Разпознава временни мрежови прекъсвания по текста на грешката.
     */
    fun isTransientSyncInterruption(raw: String?): Boolean {
        val m = raw?.trim().orEmpty().lowercase()
        // Null, blank or whitespace-only text short-circuits to false before any substring test.
        if (m.isEmpty()) return false
        return m.contains("timeout") ||
            m.contains("timed out") ||
            m.contains("failed to connect") ||
            m.contains("failed to connect to") ||
            m.contains("connection reset") ||
            m.contains("connection refused") ||
            m.contains("broken pipe") ||
            m.contains("unable to resolve") ||
            m.contains("unknown host") ||
            m.contains("network is unreachable") ||
            m.contains("software caused connection abort") ||
            m.contains("stream was reset") ||
            m.contains("unexpected end of stream") ||
            m.contains("cleartext communication") ||
            m.contains("sslhandshake") ||
            m.contains("connection closed")
    }

    /**
     * Walks the throwable and each of its causes in turn, returning true at the first link that
     * looks like a network interruption. It returns false only when the whole chain is exhausted.
     */
    fun isTransientSyncInterruption(error: Throwable?): Boolean {
        var current: Throwable? = error
        while (current != null) {
            // SocketTimeoutException extends InterruptedIOException, and ConnectException and
            // NoRouteToHostException extend SocketException. So any socket-level or
            // interrupted-I/O exception anywhere in the chain counts as transient.
            if (current is SocketTimeoutException ||
                current is InterruptedIOException ||
                current is ConnectException ||
                current is UnknownHostException ||
                current is NoRouteToHostException ||
                current is SocketException
            ) {
                return true
            }
            if (current is IOException && isTransientSyncInterruption(current.message)) {
                return true
            }
            // Any exception type in the chain also counts when its message matches the text
            // overload, so a wrapper exception whose message contains "timed out" is treated as
            // transient.
            if (isTransientSyncInterruption(current.message)) {
                return true
            }
            // Moves to the next cause; the loop ends when a throwable reports no cause.
            current = current.cause
        }
        return false
    }

    /** Грешка в номерацията на фактура или КИ. */
    fun isInvoiceGapSyncError(raw: String?, kind: OfflineOutboxKind): Boolean {
        // All three conditions must hold: a numbering mismatch, an INVOICE or CREDIT_NOTE_INVOICE
        // kind, and an invoice or credit-note number field. An INVOICE whose error is
        // "requested_acct … не съвпада" passes the first two checks but returns false here.
        if (!isNumberingError(raw)) return false
        if (kind != OfflineOutboxKind.INVOICE && kind != OfflineOutboxKind.CREDIT_NOTE_INVOICE) return false
        val m = raw?.trim().orEmpty().lowercase()
        return m.contains("requested_invoice_number") || m.contains("requested_credit_note_number")
    }

    /**
     * Any numbering mismatch needs renumbering, whatever the kind. A "not found" message needs it
     * only for invoices, invoice credit notes and settlements, because those entries point at
     * other documents.
     */
    fun needsOutboxRenumbering(raw: String?, kind: OfflineOutboxKind): Boolean {
        if (isNumberingError(raw)) return true
        val m = raw?.trim().orEmpty().lowercase()
        if (!m.contains("не е намерена") && !m.contains("not found")) return false
        return kind == OfflineOutboxKind.INVOICE || kind == OfflineOutboxKind.CREDIT_NOTE_INVOICE ||
            kind == OfflineOutboxKind.SETTLEMENT
    }

    /**
     * Returns a (summary, suggestion) pair. The checks run in a fixed order and the first match
     * wins, so more specific phrases must come before broader ones.
     */
    fun explain(raw: String?): Pair<String, String> {
        val m = raw?.trim().orEmpty()
        val lower = m.lowercase()

        // The requested_acct mismatch is tested before the invoice-number mismatch. A message
        // naming both fields therefore gets the counter-sync advice, not the "allow sync" option.
        if (lower.contains("requested_acct") && lower.contains("не съвпада")) {
            return "Номерът на документа не съвпада с очаквания в Microinvest." to
                "Натиснете „Синхронизирай броячите“, после „Изпращане на операции“ (номерата на документите не се променят)."
        }
        if (lower.contains("requested_acct") && (lower.contains("вече съществува") || lower.contains("already exists"))) {
            return "Документът вече е записан в Microinvest." to
                "Натиснете „Опитай отново“ / „Изпращане на операции“ — записът ще се маркира като изпратен без дубликат."
        }
        // All four "already in Microinvest" phrasings share one outcome: retrying should mark the
        // entry as sent rather than create a duplicate.
        if (lower.contains("вече е фактурирана") || lower.contains("вече има регистрирана фактура") ||
            lower.contains("вече е регистрирана") || lower.contains("вече има издаден документ")
        ) {
            return "Фактурата/документът вече е в Microinvest (вероятно след прекъсване на връзката)." to
                "Натиснете „Опитай отново“ — записът ще се маркира като изпратен, без да се създава дубликат."
        }
        if (lower.contains("requested_invoice_number") && lower.contains("не съвпада")) {
            return "Номерът на фактурата не съвпада с очаквания в Microinvest." to
                "Ако номерът вече е отпечатан за клиента — „Позволи Синхронизация“. Иначе — „Синхронизирай броячите“, после „Изпращане на операции“."
        }
        if (lower.contains("requested_credit_note_number") && lower.contains("не съвпада")) {
            return "Номерът на кредитното известие не съвпада с очаквания." to
                "Ако номерът вече е отпечатан — „Позволи Синхронизация“. Иначе — „Синхронизирай броячите“, после „Изпращане на операции“."
        }
        // The settlement-specific messages at this check and the next two are tested before the
        // generic "not found" check, so they keep their more precise advice.
        if (lower.contains("не е качен в microinvest")) {
            return "Разплащането сочи документ, който още не е в Microinvest." to
                "Качете първо продажбата/доставката, или премахнете разплащането от опашката."
        }
        if (lower.contains("не съществува в operations")) {
            return "Разплащането сочи несъществуващ документ в Microinvest." to
                "Премахнете разплащането от опашката — продажбата/доставката липсва в базата."
        }
        if (lower.contains("няма разплащане")) {
            return "Фактурата изискваше разплащане, което още не е в Microinvest." to
                "При фактура на кредит изберете начин на плащане (не „Според разплащането“). Ако продажбата е платена — опитайте отново."
        }
        // Catches both the Bulgarian and the English "not found", after every more specific
        // missing-document case.
        if (lower.contains("не е намерена") || lower.contains("not found")) {
            return "Документът не е намерен в Microinvest." to
                "Първо се качва продажбата/доставката, после фактурата. Проверете реда в опашката и изпратете отново."
        }
        if (lower.contains("вече има") && (lower.contains("булстат") || lower.contains("bulstat"))) {
            return "Вече има клиент с този Булстат в Microinvest." to
                "Изберете съществуващия клиент или коригирайте данните."
        }
        if (lower.contains("празен") && lower.contains("payload")) {
            return "Повредени локални данни за документа." to
                "Премахнете записа от опашката или се свържете с поддръжка."
        }
        if (lower.contains("недостатъчна наличност")) {
            return "Няма достатъчна наличност в Microinvest за този ред." to
                "Проверете склада и партидите (LotID / PriceIn в техническия детайл). След корекция или пълна синхронизация натиснете „Опитай отново“ — не е нужно да изтривате документа."
        }
        if (lower.contains("липсва ддс група") || lower.contains("липсва vatvalue")) {
            return "На стока липсва ДДС група в Microinvest." to
                "Отворете стоката в Склад Pro и задайте данъчна група (TaxGroup). После „Опитай отново“."
        }
        if (lower.contains("не съществува в базата microinvest")) {
            return "Стоката от продажбата липсва в базата Microinvest." to
                "Обновете каталога в приложението (синхронизация) или коригирайте ID на стоката в Склад Pro."
        }
        // "execution timeout" also contains "timeout", so it must be tested before the general
        // timeout check. Otherwise an SQL timeout would be reported as a lost connection.
        if (lower.contains("execution timeout")) {
            return "Записът в Microinvest отне твърде много време (SQL timeout)." to
                "Обновете MobileDeviceManager до последна версия и рестартирайте го. После натиснете „Опитай отново“."
        }
        if (lower.contains("timeout")) {
            return "Връзката с Мениджъра прекъсна (timeout)." to
                "Това е проблем на цялата синхронизация, не на отделния документ. Не изтривайте записа — опитайте отново „Изпращане“ / „Пълна синхронизация“."
        }
        // The HTTP status checks look at the lowercased text, so "HTTP 404" and "http 404" are
        // treated the same.
        if (lower.contains("http 404") || lower.contains("липсва /api")) {
            return "Мениджърът не поддържа тази операция." to
                "Обновете MobileDeviceManager до последна версия."
        }
        if (lower.contains("http 401") || lower.contains("http 403")) {
            return "Няма права за тази операция." to
                "Проверете потребителя и правата в Microinvest."
        }
        if (lower.contains("http 500")) {
            return "Грешка на сървъра при запис." to
                "Вижте техническия детайл или опитайте отново след проверка в Microinvest."
        }
        // This check uses the trimmed original text, not the lowercased copy, so only an uppercase
        // "HTTP " prefix reaches this generic rejection message.
        if (m.startsWith("HTTP ")) {
            return "Сървърът отхвърли качването." to
                "Прочетете техническия детайл. При нужда коригирайте данните в Microinvest и опитайте отново."
        }
        // Any other non-empty message gets a generic failure text. Only null or blank input
        // reaches the "unknown error" result.
        if (m.isNotBlank()) {
            return "Качването не успя." to
                "Опитайте отново или премахнете записа след проверка."
        }
        return "Неизвестна грешка при качване." to
            "Опитайте отново. Ако проблемът остане — премахнете записа или се свържете с поддръжка."
    }

    /**
     * Builds one UI item from an outbox row by combining the kind label, the document label, the
     * creation time, the explanation, the technical detail and the three flags.
     */
    fun toDisplayItem(entry: OfflineOutboxEntity, gson: Gson): OfflineSyncErrorItem {
        // An unrecognised kind string is displayed as SALE. payloadLotLines parses the kind again
        // with no fallback, so such an entry shows no lot lines.
        val kind = runCatching { OfflineOutboxKind.valueOf(entry.kind) }.getOrDefault(OfflineOutboxKind.SALE)
        val (summary, hint) = explain(entry.lastError)
        return OfflineSyncErrorItem(
            id = entry.id,
            kind = kind,
            kindLabel = kindLabel(kind),
            documentLabel = documentLabel(entry, kind, gson),
            createdAtLabel = formatEpoch(entry.createdAtEpochMs),
            summary = summary,
            technicalDetail = buildTechnicalDetail(entry, gson),
            suggestion = hint,
            discardWarning = discardWarning(kind),
            canAutoRenumber = isNumberingError(entry.lastError),
            needsRenumbering = needsOutboxRenumbering(entry.lastError, kind),
            invoiceGapHint = isInvoiceGapSyncError(entry.lastError, kind),
        )
    }

    /**
     * Parses payloadJson into the payload type for the given kind and picks a human-readable
     * identifier. When no branch yields a label, it falls back to a number taken from clientAcct
     * or from the operation rows.
     */
    private fun documentLabel(entry: OfflineOutboxEntity, kind: OfflineOutboxKind, gson: Gson): String {
        val label: String? = when (kind) {
            OfflineOutboxKind.GOOD -> {
                gson.fromJson(entry.payloadJson, OfflineGoodOutboxPayload::class.java)
                    ?.request?.name?.trim()?.takeIf { it.isNotEmpty() }
                    ?.let { "Стока: $it" }
            }
            OfflineOutboxKind.PARTNER -> {
                gson.fromJson(entry.payloadJson, OfflinePartnerOutboxPayload::class.java)
                    ?.request?.company?.trim()?.takeIf { it.isNotEmpty() }
                    ?.let { "Партньор: $it" }
            }
            OfflineOutboxKind.FAVORITE -> {
                val payload = gson.fromJson(entry.payloadJson, OfflineFavoriteOutboxPayload::class.java)
                // The good ID comes from the payload request when present, otherwise from the
                // entry's clientAcct.
                val goodId = payload?.request?.goodId ?: entry.clientAcct
                val action = when (payload?.action?.uppercase()) {
                    "ADD" -> "добавяне"
                    "REMOVE" -> "премахване"
                    else -> "промяна"
                }
                // A non-positive good ID yields null, which sends the entry to the generic
                // numbered label below.
                if (goodId > 0) "Любима — стока № $goodId ($action)" else null
            }
            OfflineOutboxKind.INVOICE -> {
                gson.fromJson(entry.payloadJson, OfflineInvoiceOutboxPayload::class.java)
                    ?.invoiceNumber?.trim()?.takeIf { it.isNotEmpty() }
                    ?.let { "Фактура № $it" }
            }
            OfflineOutboxKind.CREDIT_NOTE_INVOICE -> {
                val payload = gson.fromJson(entry.payloadJson, OfflineCreditNoteInvoiceOutboxPayload::class.java)
                // The credit-note branch never yields null. It tries the printed number string
                // first, then a positive document number, and finally the fixed "КИ (фактура)"
                // caption.
                payload?.creditNoteNumber?.trim()?.takeIf { it.isNotEmpty() }?.let { "КИ № $it" }
                    ?: payload?.request?.creditNote?.documentNumber?.takeIf { it > 0 }?.let { "КИ док. № $it" }
                    ?: "КИ (фактура)"
            }
            OfflineOutboxKind.SETTLEMENT -> {
                val docs = gson.fromJson(entry.payloadJson, SettlePaymentsRequestDTO::class.java)?.documents
                    ?: emptyList()
                // One settled document shows its number, several show only a count, and an empty
                // or missing list falls through to the generic label.
                when {
                    docs.size == 1 -> "Разплащане — док. № ${docs.first().documentNumber}"
                    docs.isNotEmpty() -> "Разплащане — ${docs.size} документа"
                    else -> null
                }
            }
            OfflineOutboxKind.DELIVERY_INVOICE -> {
                gson.fromJson(entry.payloadJson, CreateDeliveryInvoiceReceiptRequestDTO::class.java)
                    ?.invoiceNumber?.trim()?.takeIf { it.isNotEmpty() }
                    ?.let { "Получена ф. № $it" }
            }
            else -> null
        }
        if (label != null) return label
        // Без разпознат етикет: номер от clientAcct или от първия ред на операцията
        val type = object : TypeToken<List<CreateOperationDTO>>() {}.type
        // Payloads that are not a JSON array of operation rows fail to parse, and runCatching
        // turns that failure into an empty list.
        val rows = runCatching { gson.fromJson<List<CreateOperationDTO>>(entry.payloadJson, type) }
            .getOrNull().orEmpty()
        // A positive clientAcct wins, then the first row's requestedAcct, and otherwise 0.
        val num = entry.clientAcct.takeIf { it > 0 }
            ?: rows.firstOrNull()?.requestedAcct
            ?: 0
        // The number is zero-padded to ten digits. A SALE with clientAcct 42 becomes "Продажба №
        // 0000000042", and a number of 0 leaves the bare kind caption.
        return if (num > 0) "${kindLabel(kind)} № ${num.toString().padStart(10, '0')}"
        else kindLabel(kind)
    }

    private fun buildTechnicalDetail(entry: OfflineOutboxEntity, gson: Gson): String {
        // A missing or blank error is shown as a dash so the detail never starts empty.
        val errorLine = entry.lastError?.trim().orEmpty().ifBlank { "—" }
        // When there are no lot lines to show, the detail is just the error line.
        val formatted = payloadLotLines(entry, gson) ?: return errorLine
        return buildString {
            append(errorLine)
            append("\n\n")
            append("Партиди в документа:\n")
            append(formatted)
        }
    }

    /**
     * Редовете на документа (партида, LotID, PriceIn, срок, сериен номер) за техническия детайл.
     */
    private fun payloadLotLines(entry: OfflineOutboxEntity, gson: Gson): String? {
        // An unparseable kind gives no lot lines at all.
        val kind = runCatching { OfflineOutboxKind.valueOf(entry.kind) }.getOrNull() ?: return null
        // Only the stock-moving document kinds carry a list of operation rows with lot data, so
        // every other kind returns null.
        if (kind != OfflineOutboxKind.SALE && kind != OfflineOutboxKind.DELIVERY &&
            kind != OfflineOutboxKind.STORNO && kind != OfflineOutboxKind.CREDIT &&
            kind != OfflineOutboxKind.RECLAMATION
        ) {
            return null
        }
        val type = object : TypeToken<List<CreateOperationDTO>>() {}.type
        val rows = runCatching { gson.fromJson<List<CreateOperationDTO>>(entry.payloadJson, type) }
            .getOrNull().orEmpty()
        if (rows.isEmpty()) return null
        return rows.joinToString(separator = "\n") { r ->
            val name = r.goodName?.trim().takeIf { !it.isNullOrEmpty() } ?: "ID ${r.goodId}"
            val lotLabel = r.lot.trim().ifBlank { "—" }
            // A null lotId is shown as 1.
            val lid = r.lotId ?: 1
            // Locale.US forces a dot as the decimal separator. A price of 1.5 prints as "1.5000"
            // and a quantity of 2 prints as "2.000".
            val price = "%.4f".format(Locale.US, r.priceIn)
            val qty = "%.3f".format(Locale.US, r.qtty)
            // Keeps only the first ten characters, enough for a yyyy-MM-dd prefix when the stored
            // value carries a time part.
            val end = r.lotEndDate?.trim()?.take(10).orEmpty()
            "$name: к-во $qty, партида $lotLabel, LotID $lid, PriceIn $price, " +
                "срок ${end.ifBlank { "—" }}, сер. ${r.lotSerialNo?.trim().orEmpty().ifBlank { "—" }}"
        }
    }

    private fun formatEpoch(epochMs: Long): String {
        // Zero or negative timestamps are shown as a dash instead of a 1970 date.
        if (epochMs <= 0L) return "—"
        val fmt = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.forLanguageTag("bg"))
        // The timestamp is converted in the device's default time zone and formatted as
        // day.month.year with a 24-hour time.
        return Instant.ofEpochMilli(epochMs)
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime()
            .format(fmt)
    }
}
