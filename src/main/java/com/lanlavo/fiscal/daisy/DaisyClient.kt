package com.lanlavo.fiscal.daisy

import com.lanlavo.fiscal.FiscalInvoiceInterval
import com.lanlavo.fiscal.FiscalPaymentKind
import com.lanlavo.fiscal.FiscalPaymentKindResolver
import com.lanlavo.fiscal.transport.FiscalTransport
import java.io.IOException
import java.math.BigDecimal
import java.nio.charset.Charset

/**
 * Командите към Daisy ФУ по байтовия канал.
 *
 * Кадър към ФУ:   01 LEN SEQ CMD DATA 05 BCC 03
 * Отговор от ФУ:  01 LEN SEQ CMD DATA 04 STATUS(6) 05 BCC 03
 *
 * LEN = 0x20 + броя байтове от LEN до 05 включително; SEQ се върти от 0x20 до 0x7F; BCC е сумата
 * на байтовете от LEN до 05 като 4 шестнайсетични цифри, всяка + 0x30; DATA е в windows-1251.
 * Докато е заето, ФУ праща 16 (SYN); при грешен кадър — 15 (NAK), и кадърът се праща отново със
 * същия SEQ (ФУ не изпълнява втори път команда с повторен SEQ, а връща предишния отговор).
 *
 * Статус байтове (бит 7 винаги 1):
 *  0: 0 синтактична грешка, 1 непозната команда, 2 часовникът не е сверен,
 *     4 грешка в механизма, 5 обща грешка (при всяка грешка)
 *  1: 0 препълване, 1 забранена команда
 *  2: 0 край на хартията, 1 хартията свършва, 3 отворен фискален бон, 5 отворен нефискален бон
 *  3: код на грешката (0 — няма)
 *  4: 0 грешка при запис във ФП, 3 ФУ е фискализирано, 4 ФП е пълна
 */
class DaisyClient(private val transport: FiscalTransport) {

    /** The six status bytes of an answer. */
    class Status(private val bytes: ByteArray) {
        private fun bit(index: Int, bit: Int): Boolean = bytes[index].toInt() and (1 shl bit) != 0

        val fiscalReceiptOpen: Boolean get() = bit(2, 3)
        val fiscalized: Boolean get() = bit(4, 3)
        val errorCode: Int get() = bytes[3].toInt() and 0x7F

        fun errors(): List<String> {
            val named = ERROR_BITS.filter { (index, mask, _) -> bit(index, mask) }.map { it.third }
            return if (named.isEmpty() && bit(0, 5)) listOf("Грешка във ФУ") else named
        }
    }

    private class Answer(val seq: Int, val cmd: Int, val data: String, val status: Status)

    private var seq = FIRST_SEQ
    private var lastStatus: Status? = null

    /** Reads the status and the device data once the link is open. */
    fun openSession(): DaisyDeviceInfo {
        transport.clearInput()
        waitReady()
        val fields = command(CMD_DEVICE_INFO).split(',').map { it.trim() }
        return DaisyDeviceInfo(
            deviceModel = fields.getOrNull(0)?.takeIf { it.isNotEmpty() },
            serialNumber = fields.getOrNull(2),
            fiscalMemoryNumber = fields.getOrNull(3),
        )
    }

    fun closeSession() {
        transport.close()
    }

    fun getStatus(): Status {
        command(CMD_STATUS)
        return lastStatus!!
    }

    /** From the last status read; null before any. */
    fun isFiscalized(): Boolean? = lastStatus?.fiscalized

    /** The device answers the status query only when it has finished the previous job. */
    fun waitReady() {
        command(CMD_STATUS, timeoutMs = READY_TIMEOUT_MS)
    }

    fun isFiscalReceiptOpenNow(): Boolean = getStatus().fiscalReceiptOpen

    fun dailyReportX() {
        command(CMD_DAILY_REPORT, "2", REPORT_TIMEOUT_MS)
    }

    fun dailyReportZ() {
        command(CMD_DAILY_REPORT, "0", REPORT_TIMEOUT_MS)
    }

    /** Dates as ddMMyy. */
    fun reportByDates(from: String, to: String) {
        command(CMD_REPORT_BY_DATES, "$from,$to", REPORT_TIMEOUT_MS)
    }

    /** Date as dd-MM-yy, time as HH:mm:ss. */
    fun setDateTime(date: String, time: String) {
        command(CMD_SET_DATE_TIME, "$date $time")
    }

    fun printDuplicate() {
        command(CMD_DUPLICATE, "1")
    }

    fun printDiagnostic() {
        command(CMD_DIAGNOSTIC)
    }

    fun cancelReceipt() {
        command(CMD_CANCEL)
    }

    /** A positive amount is cash in, a negative one cash out. */
    fun cashInOut(amount: String) {
        command(CMD_CASH_IN_OUT, amount)
    }

    fun printTestReceipt(operator: String, password: String, tillNumber: String, vatGroup: String) {
        startFiscalReceipt(operator, password, tillNumber, uniqueSaleNumber = null)
        saleItem(name = "Тест", vatGroup = vatGroup, unitPrice = "0.01", quantity = "1")
        totalPayment(
            name = "",
            change = "",
            paidMode = FiscalPaymentKindResolver.daisyPaidMode(FiscalPaymentKind.CASH),
            amount = "0.01",
        )
        endFiscalReceipt()
        waitReady()
    }

    fun startFiscalReceipt(operator: String, password: String, tillNumber: String, uniqueSaleNumber: String?) {
        command(CMD_OPEN_FISCAL, openFields(operator, password, tillNumber, null, uniqueSaleNumber))
    }

    fun startFiscalInvoiceReceipt(operator: String, password: String, tillNumber: String, uniqueSaleNumber: String?) {
        command(CMD_OPEN_FISCAL, openFields(operator, password, tillNumber, "I", uniqueSaleNumber))
    }

    fun invoiceClientData(eik: String, name: String, mol: String, address: String, vatNumber: String) {
        command(CMD_INVOICE_CLIENT, listOf(eik, name, mol, address, vatNumber).joinToString("\t"))
    }

    fun printFreeText(text: String, timeoutMs: Int = DEFAULT_TIMEOUT_MS) {
        command(CMD_FREE_TEXT, text, timeoutMs)
    }

    fun saleItem(name: String, vatGroup: String, unitPrice: String, quantity: String, timeoutMs: Int = DEFAULT_TIMEOUT_MS) {
        command(CMD_SALE, daisyBody(name, vatGroup, unitPrice, quantity, correction = false), timeoutMs)
    }

    fun saleItemCorrection(name: String, vatGroup: String, unitPrice: String, quantity: String, timeoutMs: Int = DEFAULT_TIMEOUT_MS) {
        command(CMD_SALE, daisyBody(name, vatGroup, unitPrice, quantity, correction = true), timeoutMs)
    }

    /** [name] and [change] are the text lines printed above the payment. */
    fun totalPayment(name: String, change: String, paidMode: String, amount: String, timeoutMs: Int = DEFAULT_TIMEOUT_MS) {
        val text = listOf(name, change).filter { it.isNotEmpty() }.joinToString("\n")
        command(CMD_TOTAL, "$text\t$paidMode$amount", timeoutMs)
    }

    /** Receipt number and total of the closed receipt; null when the answer does not hold them. */
    fun endFiscalReceipt(): Pair<Long, BigDecimal>? {
        val fields = command(CMD_CLOSE_FISCAL).split(',').map { it.trim() }
        val number = fields.getOrNull(0)?.toLongOrNull() ?: return null
        val sum = fields.getOrNull(1)?.toBigDecimalOrNull() ?: return null
        return number to sum
    }

    fun readLastIssuedDocumentNumber(): Long? = command(CMD_LAST_DOCUMENT).trim().toLongOrNull()

    fun openNonFiscalReceipt() {
        command(CMD_OPEN_NON_FISCAL)
    }

    fun printNonFiscalText(text: String, timeoutMs: Int = DEFAULT_TIMEOUT_MS) {
        command(CMD_NON_FISCAL_TEXT, text, timeoutMs)
    }

    fun closeNonFiscalReceipt() {
        command(CMD_CLOSE_NON_FISCAL)
    }

    /** Answer: start,end,current. */
    fun readInvoiceInterval(): FiscalInvoiceInterval {
        val fields = command(CMD_INVOICE_INTERVAL).split(',').map { it.trim().toLongOrNull() ?: 0L }
        return FiscalInvoiceInterval(
            current = fields.getOrElse(2) { 0L },
            start = fields.getOrElse(0) { 0L },
            end = fields.getOrElse(1) { 0L },
        )
    }

    fun setInvoiceInterval(start: Long, end: Long) {
        command(CMD_INVOICE_INTERVAL, "$start,$end")
    }

    // --- Storno. Compact S opens with cmd 48 and the original's data; Group B with cmd 46 and
    // Group C with cmd 43 (tab-separated fields).

    fun startStornoReceiptCompactS(
        operator: String,
        unp: String,
        stornoType: String,
        docNumber: String,
        dateTime: String,
        fmNumber: String,
    ) {
        command(CMD_OPEN_FISCAL, listOf(operator, unp, stornoType, docNumber, dateTime, fmNumber).joinToString(","))
    }

    fun startStornoReceiptGroupB(
        operator: String,
        password: String,
        unp: String,
        tillNumber: String,
        stornoType: String,
        docNumber: String,
        dateTime: String,
        fmNumber: String,
    ) {
        command(
            CMD_STORNO_GROUP_B,
            listOf(operator, password, tillNumber, stornoType, docNumber, dateTime, fmNumber, unp).joinToString(","),
        )
    }

    /** Returns the device's answer as it came. */
    fun startStornoReceiptGroupC(
        operator: String,
        password: String,
        tillNumber: String,
        stornoType: String,
        docNumber: String,
        dateTime: String,
        fmNumber: String,
        unp: String,
    ): String = command(
        CMD_STORNO_GROUP_C,
        tabFields(operator, password, tillNumber, stornoType, docNumber, dateTime, fmNumber, unp),
    )

    /** Name and the line's total. */
    fun saleItemStornoCompactS(name: String, vatGroup: String, totalPrice: String, timeoutMs: Int = DEFAULT_TIMEOUT_MS) {
        command(CMD_SALE_GROUP, "$name\t$vatGroup$totalPrice", timeoutMs)
    }

    fun saleItemStornoGroupC(name: String, vatGroup: String, unitPrice: String, quantity: String, timeoutMs: Int = DEFAULT_TIMEOUT_MS) {
        command(CMD_SALE_GROUP, tabFields(name, vatGroup, unitPrice, quantity), timeoutMs)
    }

    fun saleItemStornoGroupC49DaisyBody(
        name: String,
        vatGroup: String,
        unitPrice: String,
        quantity: String,
        correction: Boolean,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    ) {
        command(CMD_SALE_GROUP, daisyBody(name, vatGroup, unitPrice, quantity, correction), timeoutMs)
    }

    /** Group C with the price and quantity in the fifth and sixth fields. */
    fun saleItemStornoGroupCCompact(name: String, vatGroup: String, fifthField: String, sixthField: String, timeoutMs: Int = DEFAULT_TIMEOUT_MS) {
        command(CMD_SALE_GROUP, tabFields(name, vatGroup, "", "", fifthField, sixthField), timeoutMs)
    }

    fun saleItemStornoGroupB(name: String, vatGroup: String, unitPrice: String, quantity: String, timeoutMs: Int = DEFAULT_TIMEOUT_MS) {
        command(CMD_SALE_GROUP, daisyBody(name, vatGroup, unitPrice, quantity, correction = false), timeoutMs)
    }

    fun saleItemStornoGroupB52(name: String, vatGroup: String, unitPrice: String, quantity: String, timeoutMs: Int = DEFAULT_TIMEOUT_MS) {
        command(CMD_SALE, daisyBody(name, vatGroup, unitPrice, quantity, correction = false), timeoutMs)
    }

    fun totalPaymentStornoGroupB(paidMode: String, amount: String, timeoutMs: Int = DEFAULT_TIMEOUT_MS) {
        command(CMD_TOTAL, "\t$paidMode$amount", timeoutMs)
    }

    /** Group C: numeric paid mode (0 cash) and the amount as separate fields. */
    fun totalPaymentGroupC(paidMode: String, amount: String, timeoutMs: Int = DEFAULT_TIMEOUT_MS) {
        command(CMD_TOTAL, tabFields(paidMode, amount), timeoutMs)
    }

    private fun openFields(operator: String, password: String, till: String, invoice: String?, unp: String?): String =
        listOfNotNull(operator, password, till, invoice, unp?.trim()?.takeIf { it.isNotEmpty() }).joinToString(",")

    /** name TAB vat group, "-" for a correction, price, "*" quantity. */
    private fun daisyBody(name: String, vatGroup: String, unitPrice: String, quantity: String, correction: Boolean): String =
        "$name\t$vatGroup${if (correction) "-" else ""}$unitPrice*$quantity"

    private fun tabFields(vararg fields: String): String = fields.joinToString("\t", postfix = "\t")

    /**
     * Sends one command and returns the data of its answer. An error in the status throws
     * DaisyFiscalException (except for the status query itself); a silent or broken link throws
     * IOException.
     */
    @Synchronized
    fun command(cmd: Int, data: String = "", timeoutMs: Int = DEFAULT_TIMEOUT_MS): String {
        val seqNo = nextSeq()
        val frame = buildFrame(seqNo, cmd, data.toByteArray(CHARSET))
        repeat(MAX_SENDS) {
            transport.write(frame)
            val answer = readAnswer(seqNo, cmd, timeoutMs) ?: return@repeat
            lastStatus = answer.status
            if (cmd != CMD_STATUS) checkErrors(cmd, answer.status)
            return answer.data
        }
        throw IOException("Daisy cmd $cmd: ФУ не прие кадъра ($MAX_SENDS опита).")
    }

    private fun checkErrors(cmd: Int, status: Status) {
        val errors = status.errors()
        if (errors.isEmpty()) return
        val code = status.errorCode.takeIf { it != 0 }?.let { " (код $it)" }.orEmpty()
        throw DaisyFiscalException("Daisy cmd $cmd: ${errors.joinToString(", ")}$code.")
    }

    private fun nextSeq(): Int {
        val current = seq
        seq = if (seq >= LAST_SEQ) FIRST_SEQ else seq + 1
        return current
    }

    /** Null on NAK or a damaged answer: the caller sends the frame again. */
    private fun readAnswer(seqNo: Int, cmd: Int, timeoutMs: Int): Answer? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            when (nextByte(deadline, cmd)) {
                SYN -> Unit
                NAK -> return null
                PRE -> {
                    val answer = readFrame(deadline, cmd) ?: return null
                    // An answer to an earlier command that came late is skipped.
                    if (answer.seq == seqNo && answer.cmd == cmd) return answer
                }
                else -> Unit
            }
        }
    }

    private fun readFrame(deadline: Long, cmd: Int): Answer? {
        val len = nextByte(deadline, cmd)
        val count = len - 0x20
        if (count < ANSWER_OVERHEAD) return null
        val body = ByteArray(count)
        body[0] = len.toByte()
        for (i in 1 until count) body[i] = nextByte(deadline, cmd).toByte()
        val bcc = IntArray(4) { nextByte(deadline, cmd) }
        if (nextByte(deadline, cmd) != ETX) return null
        val separatorAt = count - 8
        if (body[count - 1].toInt() != SEP || body[separatorAt].toInt() != EOT) return null
        if (!bcc.contentEquals(checksum(body, count))) return null
        return Answer(
            seq = body[1].toInt() and 0xFF,
            cmd = body[2].toInt() and 0xFF,
            data = String(body, 3, separatorAt - 3, CHARSET),
            status = Status(body.copyOfRange(separatorAt + 1, separatorAt + 7)),
        )
    }

    /** Also a SYN counts as a sign of life, so a busy device may take up to the whole timeout. */
    private fun nextByte(deadline: Long, cmd: Int): Int {
        val wait = minOf(SILENCE_MS, deadline - System.currentTimeMillis())
        val b = if (wait > 0) transport.read(wait.toInt()) else -1
        if (b < 0) throw IOException("Daisy cmd $cmd: read timeout")
        return b
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 30_000
        private const val READY_TIMEOUT_MS = 60_000
        private const val REPORT_TIMEOUT_MS = 120_000
        private const val SILENCE_MS = 5_000L
        private const val MAX_SENDS = 3

        const val PRE = 0x01
        const val ETX = 0x03
        const val EOT = 0x04
        const val SEP = 0x05
        const val NAK = 0x15
        const val SYN = 0x16
        const val FIRST_SEQ = 0x20
        const val LAST_SEQ = 0x7F

        /** LEN SEQ CMD 04 STATUS(6) 05 */
        private const val ANSWER_OVERHEAD = 11

        const val CMD_OPEN_NON_FISCAL = 38
        const val CMD_CLOSE_NON_FISCAL = 39
        const val CMD_NON_FISCAL_TEXT = 42
        const val CMD_STORNO_GROUP_C = 43
        const val CMD_STORNO_GROUP_B = 46
        const val CMD_OPEN_FISCAL = 48
        const val CMD_SALE_GROUP = 49
        const val CMD_SALE = 52
        const val CMD_TOTAL = 53
        const val CMD_FREE_TEXT = 54
        const val CMD_CLOSE_FISCAL = 56
        const val CMD_INVOICE_CLIENT = 57
        const val CMD_CANCEL = 60
        const val CMD_SET_DATE_TIME = 61
        const val CMD_INVOICE_INTERVAL = 66
        const val CMD_DAILY_REPORT = 69
        const val CMD_CASH_IN_OUT = 70
        const val CMD_DIAGNOSTIC = 71
        const val CMD_STATUS = 74
        const val CMD_DEVICE_INFO = 90
        const val CMD_REPORT_BY_DATES = 94
        const val CMD_DUPLICATE = 109
        const val CMD_LAST_DOCUMENT = 113

        val CHARSET: Charset = Charset.forName("windows-1251")

        private val ERROR_BITS = listOf(
            Triple(0, 0, "Синтактична грешка"),
            Triple(0, 1, "Непозната команда"),
            Triple(0, 2, "Часовникът не е сверен"),
            Triple(0, 4, "Грешка в печатащия механизъм"),
            Triple(1, 0, "Препълване"),
            Triple(1, 1, "Забранена команда"),
            Triple(2, 0, "Край на хартията"),
            Triple(4, 0, "Грешка при запис във фискалната памет"),
            Triple(4, 4, "Фискалната памет е пълна"),
        )

        /** Frame to the device: 01 LEN SEQ CMD DATA 05 BCC 03. */
        fun buildFrame(seqNo: Int, cmd: Int, data: ByteArray): ByteArray {
            val body = byteArrayOf((0x20 + 4 + data.size).toByte(), seqNo.toByte(), cmd.toByte()) +
                data + byteArrayOf(SEP.toByte())
            return byteArrayOf(PRE.toByte()) + body + checksum(body, body.size).map { it.toByte() } +
                byteArrayOf(ETX.toByte())
        }

        /** Sum of the bytes as four hex digits, each + 0x30. */
        fun checksum(body: ByteArray, count: Int): IntArray {
            var sum = 0
            for (i in 0 until count) sum += body[i].toInt() and 0xFF
            return IntArray(4) { i -> ((sum shr (12 - 4 * i)) and 0x0F) + 0x30 }
        }
    }
}
