/*
 * Turns a registration, order rows and many optional print fields into one ESC/POS byte array by
 * writing onto an EscPosWriter in a fixed order: seller header, title with number and date,
 * partner block, item lines, totals, footer, then feed and cut. The protocol and code page come
 * from per-thread settings that withEscPosSettings sets and restores. Blank strings count as
 * absent throughout, so an empty field prints no line. Invoices and credit notes are treated as
 * tax documents, which adds the seller's МОЛ, a tax base and VAT split, and a signature line.
 */
package com.lanlavo.fastsale.util

import com.lanlavo.fastsale.data.model.RegistrationDTO
import com.lanlavo.fastsale.ui.viewmodel.OrderRow
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * ESC/POS бележки и документи за термалния принтер: стокова разписка, сторно, фактура, кредитно
 * известие и протокол за рекламация. Протоколът и кодовата таблица на принтера се задават с
 * [withEscPosSettings] около [buildEscPos].
 */
object OrderReceiptFormatter {

    /**
     * Besides the printed title, the type decides which number, date, reference and signature
     * lines appear.
     */
    enum class ReceiptTemplateType(val title: String) {
        SALE("СТОКОВА РАЗПИСКА"),
        STORNO("СТОРНО"),
        INVOICE("ФАКТУРА"),
        CREDIT_NOTE("КРЕДИТНО ИЗВЕСТИЕ"),
        COMPLAINT_PROTOCOL("ПРОТОКОЛ ЗА РЕКЛАМАЦИЯ"),
    }

    /** One settled document on a settlement receipt: the amount paid against it and the debt before. */
    data class SettlementReceiptDocLine(
        val label: String,
        val operationType: Int,
        val documentNumber: Int,
        val dateText: String?,
        val amount: Double,
        val isIncome: Boolean,
        val openDebtBefore: Double?,
    )

    private data class EscPosSettings(val thermalProtocol: String?, val codePage: String?)

    /**
     * Thread-local, so builds on different threads can use different printers without passing the
     * settings through buildEscPos.
     */
    private val settings = ThreadLocal<EscPosSettings?>()
    private val dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    private val dateTimeFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

    /** Runs [block] with the printer's protocol and code page applied to every [buildEscPos] in it. */
    fun withEscPosSettings(thermalProtocol: String?, codePage: String?, block: () -> ByteArray): ByteArray {
        val previous = settings.get()
        settings.set(EscPosSettings(thermalProtocol, codePage))
        try {
            return block()
        } finally {
            // Restoring the previous value rather than clearing it keeps nested calls working, and
            // the settings are undone even when block throws.
            settings.set(previous)
        }
    }

    /**
     * One document. Line amounts are quantity × price less the line discount and, unless
     * [pricesIncludeCumulativeAutomaticDiscount], the document discount, together capped at
     * [maxDiscountPercent]. With [documentVatEnabled] the prices include VAT; otherwise each
     * line's VAT rate is added on top. The amount due is always with VAT.
     */
    fun buildEscPos(
        dto: RegistrationDTO?,
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        userName: String? = null,
        documentNumber: Int? = null,
        partnerName: String? = null,
        partnerBulstat: String? = null,
        partnerCity: String? = null,
        partnerAddress: String? = null,
        paperMm: Int = 80,
        orderNowDateTime: LocalDateTime? = null,
        documentVatEnabled: Boolean = true,
        documentNote: String? = null,
        pricesIncludeCumulativeAutomaticDiscount: Boolean = false,
        templateType: ReceiptTemplateType = ReceiptTemplateType.SALE,
        objectDisplayName: String? = null,
        orderNumberText: String? = null,
        receiptDocumentDate: LocalDate? = null,
        paymentTypeName: String? = null,
        paymentMethod: Int = 0,
        partnerTaxNo: String? = null,
        partnerMol: String? = null,
        copyLabel: String? = null,
        relatedInvoiceNumberText: String? = null,
        relatedInvoiceDate: LocalDate? = null,
        unpaidBalanceForPrint: Double? = null,
        settlementOffsetAmount: Double? = null,
        protocolNumber: Int? = null,
        reportCashOnHand: Double? = null,
        reportChangeGiven: Double? = null,
    ): ByteArray {
        // Outside withEscPosSettings this is null, so the writer gets no protocol, which means it
        // cuts, and it uses the first code page.
        val s = settings.get()
        val w = EscPosWriter(s?.thermalProtocol, s?.codePage, paperMm)
        val taxDocument = templateType == ReceiptTemplateType.INVOICE ||
            templateType == ReceiptTemplateType.CREDIT_NOTE
        val printedAt = orderNowDateTime ?: LocalDateTime.now()

        // Seller
        w.align(center = true).bold(true)
        dto?.companyName.clean()?.let { name -> w.wrap(name).forEach { w.line(it) } }
        w.bold(false)
        listOfNotNull(dto?.city.clean(), dto?.address.clean()).joinToString(", ").clean()
            ?.let { a -> w.wrap(a).forEach { w.line(it) } }
        dto?.bulstat.clean()?.let { w.line("ЕИК: $it") }
        dto?.vatNumber.clean()?.let { w.line("ДДС №: $it") }
        if (taxDocument) dto?.mol.clean()?.let { w.line("МОЛ: $it") }
        dto?.phone.clean()?.let { w.line("Тел.: $it") }
        objectDisplayName.clean()?.let { w.line("Обект: $it") }
        w.line()

        // Title, number and date
        w.doubleSize(true).bold(true).line(templateType.title).doubleSize(false).bold(false)
        // Tax documents print only orderNumberText. A protocol prefers protocolNumber. Other types
        // prefer documentNumber and fall back to orderNumberText. With no number, no line is
        // printed.
        val number = when (templateType) {
            ReceiptTemplateType.INVOICE, ReceiptTemplateType.CREDIT_NOTE -> orderNumberText.clean()
            ReceiptTemplateType.COMPLAINT_PROTOCOL -> (protocolNumber ?: documentNumber)?.toString()
            else -> documentNumber?.toString() ?: orderNumberText.clean()
        }
        number?.let { w.line("№ $it") }
        copyLabel.clean()?.let { w.bold(true).line(it).bold(false) }
        // Tax documents show the document date, or the print day, without time; other types show
        // the print time.
        w.line(
            if (taxDocument) "Дата: ${(receiptDocumentDate ?: printedAt.toLocalDate()).format(dateFormat)}"
            else printedAt.format(dateTimeFormat)
        )
        if (templateType == ReceiptTemplateType.CREDIT_NOTE) {
            relatedInvoiceNumberText.clean()?.let { inv ->
                w.line("към фактура № $inv" + (relatedInvoiceDate?.let { " от ${it.format(dateFormat)}" } ?: ""))
            }
        }
        // The reference line appears only when the protocol has its own number, different from the
        // document number.
        if (templateType == ReceiptTemplateType.COMPLAINT_PROTOCOL && protocolNumber != null &&
            documentNumber != null && protocolNumber != documentNumber
        ) {
            w.line("към документ № $documentNumber")
        }
        w.align()

        // Partner
        if (partnerName.clean() != null || partnerBulstat.clean() != null) {
            w.separator()
            partnerName.clean()?.let { p -> w.wrap((if (taxDocument) "Получател: " else "Клиент: ") + p).forEach { w.line(it) } }
            partnerBulstat.clean()?.let { w.line("ЕИК: $it") }
            partnerTaxNo.clean()?.let { w.line("ДДС №: $it") }
            partnerMol.clean()?.let { w.line("МОЛ: $it") }
            listOfNotNull(partnerCity.clean(), partnerAddress.clean()).joinToString(", ").clean()
                ?.let { a -> w.wrap("Адрес: $a").forEach { w.line(it) } }
        }

        // Lines
        w.separator()
        // When the automatic discount is already in the prices, the document discount is skipped
        // so it is not applied twice; a negative one counts as 0.
        val docDiscount = if (pricesIncludeCumulativeAutomaticDiscount) 0.0 else documentDiscountPercent.coerceAtLeast(0.0)
        var totalNet = 0.0
        var totalGross = 0.0
        for (row in rows) {
            // Row and document discounts compound, then are capped: 10% and 5% give 100 × (1 −
            // 0.90 × 0.95) = 14.5%, which a maxDiscountPercent of 12 cuts to 12%. The lower bound
            // of 0 keeps a negative row discount from raising the amount.
            val combined = (100.0 * (1.0 - (1.0 - row.discountPercent / 100.0) * (1.0 - docDiscount / 100.0)))
                .coerceIn(0.0, maxDiscountPercent.coerceIn(0.0, 100.0))
            val amount = OperationDocumentTotals.roundMoney(row.quantity * row.price * (1.0 - combined / 100.0))
            val rate = row.item.vatRatePercent?.coerceIn(0.0, 100.0) ?: 0.0
            // With VAT in the price, the net is backed out and stays unrounded until the totals;
            // for example, 12.00 at 20% gives 10.00. Without VAT in the price, the amount is the
            // net and the gross adds VAT, rounded per line. A missing VAT rate counts as 0.
            val net = if (documentVatEnabled) amount / (1.0 + rate / 100.0) else amount
            val gross = if (documentVatEnabled) amount else OperationDocumentTotals.roundMoney(amount * (1.0 + rate / 100.0))
            totalNet += net
            totalGross += gross
            // A blank name falls back to the item code.
            w.wrap(row.item.name.ifBlank { row.item.code.orEmpty() }).forEach { w.line(it) }
            val measure = row.item.measure.clean()?.let { " $it" } ?: ""
            // For example, quantity 2, measure бр, price 3.5 and amount 7 print "  2 бр x 3.50"
            // with 7.00 at the right edge.
            w.columns("  ${qty(row.quantity)}$measure x ${money(row.price)}", money(amount))
            if (combined > 0.0) w.line("  отстъпка ${qty(combined)}%")
            row.lot.clean()?.let { w.line("  партида $it") }
        }
        w.separator()

        // Totals
        totalGross = OperationDocumentTotals.roundMoney(totalGross)
        // Totals are rounded once after summing, and the VAT line is their difference, so the
        // printed tax base plus VAT matches the amount due.
        totalNet = OperationDocumentTotals.roundMoney(totalNet)
        if (taxDocument) {
            w.columns("Данъчна основа:", money(totalNet))
            w.columns("ДДС:", money(OperationDocumentTotals.roundMoney(totalGross - totalNet)))
        }
        w.bold(true).columns(if (taxDocument) "Сума за плащане:" else "ОБЩО:", money(totalGross)).bold(false)
        (paymentTypeName.clean() ?: paymentMethodLabel(paymentMethod))?.let { w.line("Плащане: $it") }
        // The paid and change lines appear only for positive amounts, while cash on hand and the
        // unpaid balance print whenever they are given, zero included.
        settlementOffsetAmount?.takeIf { it > 0.0 }?.let { w.columns("Платено:", money(it)) }
        reportCashOnHand?.let { w.columns("Платено в брой:", money(it)) }
        reportChangeGiven?.takeIf { it > 0.0 }?.let { w.columns("Ресто:", money(it)) }
        unpaidBalanceForPrint?.let { w.columns("Неплатено задължение:", money(it)) }

        // Footer
        documentNote.clean()?.let { note -> w.line(); w.wrap("Бележка: $note").forEach { w.line(it) } }
        w.line()
        userName.clean()?.let { w.line("Съставил: $it") }
        // Tax documents and complaint protocols end with a line for the recipient's signature.
        if (taxDocument || templateType == ReceiptTemplateType.COMPLAINT_PROTOCOL) {
            w.line()
            w.line("Получил: ....................")
        }
        // Three lines of feed, then the writer's cut, which on a DATECS printer is four more lines
        // of feed instead.
        return w.feed(3).cut().bytes()
    }

    private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device language: 7.0 gives
     * "7.00".
     */
    private fun money(value: Double): String = String.format(Locale.US, "%.2f", value)

    /** Up to three decimals without trailing zeros: 2.0 gives "2", 1.250 gives "1.25". */
    private fun qty(value: Double): String =
        String.format(Locale.US, "%.3f", value).trimEnd('0').trimEnd('.')

    /** The manager's payment methods: 1 cash, 2 bank transfer, 3 card. */
    private fun paymentMethodLabel(paymentMethod: Int): String? = when (paymentMethod) {
        1 -> "В брой"
        2 -> "По банков път"
        3 -> "С карта"
        else -> null
    }
}
