package com.lanlavo.stubs.fiscal

import java.io.Closeable
import java.io.InputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.Charset
import java.util.Collections
import kotlin.concurrent.thread

/**
 * A plain stand-in for a Daisy fiscal device, on 127.0.0.1 over TCP, for the tests and tries; it is
 * no device and prints nothing. It reads the frames the app's DaisyClient sends
 * (01 LEN SEQ CMD DATA 05 BCC 03), keeps the state of one device (open receipt, its total and
 * payment, receipt and invoice numbers) and answers each command with a well-formed frame
 * (01 LEN SEQ CMD DATA 04 STATUS(6) 05 BCC 03): the fields the client parses and the status bits
 * it reads. A command out of place gets "command not permitted", an unknown one "invalid command".
 * Set [fault] to make it answer one command with an error status instead, or drop the link on it.
 */
class DaisyDeviceStandIn(port: Int = 0) : Closeable {

    /** Answer [cmd] with an error: error [code], and "not permitted" or "end of paper" when set; or close the link on it ([dropLink]). */
    data class Fault(val cmd: Int, val code: Int = 0, val notPermitted: Boolean = false, val paperOut: Boolean = false, val dropLink: Boolean = false)

    /** A closed fiscal receipt: kind is sale, invoice or storno; items as the client sent them. */
    data class Receipt(val kind: String, val number: Long, val total: BigDecimal, val items: List<String>)

    private class DeviceError(val byte: Int, val bit: Int) : Exception()

    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    /** Every command taken, as number and data. */
    val commands: MutableList<Pair<Int, String>> = Collections.synchronizedList(mutableListOf())
    val receipts: MutableList<Receipt> = Collections.synchronizedList(mutableListOf())

    @Volatile var fault: Fault? = null

    var invoiceStart = 0L
    var invoiceEnd = 0L
    var invoiceNext = 0L

    private var open: String? = null
    private val items = mutableListOf<String>()
    private var total = BigDecimal.ZERO
    private var paid = BigDecimal.ZERO
    private var receiptNumber = 0L
    private var lastDocument = 0L

    fun start(): DaisyDeviceStandIn {
        thread(isDaemon = true, name = "daisy-stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { socket.use { serve(it) } } }
            }
        }
        return this
    }

    override fun close() {
        server.close()
    }

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        var lastSeq = -1
        var lastAnswer = ByteArray(0)
        while (true) {
            val b = input.read()
            if (b < 0) return
            if (b != PRE) continue
            val len = input.next()
            val body = ByteArray(len - 0x20)
            body[0] = len.toByte()
            for (i in 1 until body.size) body[i] = input.next().toByte()
            val bcc = IntArray(4) { input.next() }
            if (input.next() != ETX || !bcc.contentEquals(checksum(body)) || body.last().toInt() != SEP) {
                output.write(NAK)
                continue
            }
            val seq = body[1].toInt() and 0xFF
            // A repeated sequence number is a resend: the last answer goes again, the command does not run twice.
            if (seq != lastSeq) {
                val cmd = body[2].toInt() and 0xFF
                if (fault?.takeIf { it.dropLink }?.cmd == cmd) return
                val data = String(body, 3, body.size - 4, CHARSET)
                lastAnswer = synchronized(this) { answer(seq, cmd, data) }
                lastSeq = seq
            }
            output.write(lastAnswer)
            output.flush()
        }
    }

    private fun answer(seq: Int, cmd: Int, data: String): ByteArray {
        commands.add(cmd to data)
        val status = IntArray(6) { 0x80 }
        val reply = try {
            fault?.takeIf { it.cmd == cmd }?.let { f ->
                status[0] = status[0] or 0x20
                if (f.notPermitted) status[1] = status[1] or 0x02
                if (f.paperOut) status[2] = status[2] or 0x01
                status[3] = 0x80 or f.code
                ""
            } ?: handle(cmd, data)
        } catch (e: DeviceError) {
            status[0] = status[0] or 0x20
            status[e.byte] = status[e.byte] or (1 shl e.bit)
            ""
        }
        if (open in setOf("sale", "invoice", "storno")) status[2] = status[2] or 0x08
        if (open == "nonfiscal") status[2] = status[2] or 0x20
        status[4] = status[4] or 0x08
        val body = byteArrayOf(0, seq.toByte(), cmd.toByte()) + reply.toByteArray(CHARSET) +
            byteArrayOf(EOT.toByte()) + status.map { it.toByte() } + byteArrayOf(SEP.toByte())
        body[0] = (0x20 + body.size).toByte()
        return byteArrayOf(PRE.toByte()) + body + checksum(body).map { it.toByte() } + byteArrayOf(ETX.toByte())
    }

    private fun handle(cmd: Int, data: String): String = when (cmd) {
        74, 71, 109 -> ""
        90 -> "Compact S,1.00,DY123456,36123456"
        61 -> { Regex("""\d\d-\d\d-\d\d \d\d:\d\d:\d\d""").matchEntire(data) ?: throw SYNTAX; "" }
        69, 70, 94 -> { if (open != null) throw NOT_PERMITTED; "" }
        113 -> "$lastDocument"
        60 -> { if (open != "nonfiscal") open = null; "" }
        38 -> { openReceipt("nonfiscal"); "" }
        42 -> { if (open != "nonfiscal") throw NOT_PERMITTED; "" }
        39 -> { if (open != "nonfiscal") throw NOT_PERMITTED; open = null; "" }
        66 -> if (data.isEmpty()) {
            "$invoiceStart,$invoiceEnd,$invoiceNext"
        } else {
            val (start, end) = data.split(',').map { it.toLongOrNull() ?: throw SYNTAX }
            invoiceStart = start; invoiceEnd = end; invoiceNext = start
            ""
        }
        48 -> {
            val fields = data.split(',')
            when {
                fields.getOrNull(2) in setOf("E0", "R0", "T0") -> openReceipt("storno")
                fields.getOrNull(3) == "I" -> {
                    if (invoiceNext !in invoiceStart..invoiceEnd || invoiceNext == 0L) throw NOT_PERMITTED
                    openReceipt("invoice")
                }
                else -> openReceipt("sale")
            }
            ""
        }
        43, 46 -> { openReceipt("storno"); "" }
        57 -> { if (open != "invoice") throw NOT_PERMITTED; "" }
        // Free text goes into a fiscal or a non-fiscal receipt.
        54 -> { if (open == null) throw NOT_PERMITTED; "" }
        49, 52 -> { requireFiscal(); total += lineAmount(data); items.add(data); "" }
        53 -> {
            requireFiscal()
            val fields = data.split('\t')
            val amount = if (fields.size >= 3) fields[1] else fields[1].drop(1)
            paid += amount.toBigDecimalOrNull() ?: throw SYNTAX
            "${if (paid >= total) "D" else "R"},${(paid - total).abs()}"
        }
        56 -> {
            requireFiscal()
            if (paid < total) throw NOT_PERMITTED
            receiptNumber++
            lastDocument = if (open == "invoice") invoiceNext++ else receiptNumber
            receipts.add(Receipt(open!!, receiptNumber, total, items.toList()))
            open = null
            "$receiptNumber,$total"
        }
        else -> throw DeviceError(0, 1)
    }

    private fun openReceipt(kind: String) {
        if (open != null) throw NOT_PERMITTED
        open = kind
        items.clear()
        total = BigDecimal.ZERO.setScale(2)
        paid = BigDecimal.ZERO
    }

    private fun requireFiscal() {
        if (open !in setOf("sale", "invoice", "storno")) throw NOT_PERMITTED
    }

    /** "name TAB vat[-]price[*qty]", or tab fields name, vat, price, qty (or in the 5th and 6th field). */
    private fun lineAmount(data: String): BigDecimal {
        val fields = data.split('\t')
        val (price, qty) = if (fields.size <= 2) {
            val body = fields.getOrNull(1)?.drop(1) ?: throw SYNTAX
            val sign = if (body.startsWith("-")) "-" else ""
            val parts = body.removePrefix("-").split('*')
            "$sign${parts[0]}" to (parts.getOrNull(1) ?: "1")
        } else if (fields[2].isEmpty()) {
            fields.getOrElse(4) { "" } to fields.getOrElse(5) { "" }
        } else {
            fields[2] to fields.getOrElse(3) { "1" }
        }
        val p = price.toBigDecimalOrNull() ?: throw SYNTAX
        val q = qty.toBigDecimalOrNull() ?: throw SYNTAX
        return p.multiply(q).setScale(2, RoundingMode.HALF_UP)
    }

    private fun InputStream.next(): Int = read().also { if (it < 0) throw java.io.EOFException() }

    private companion object {
        const val PRE = 0x01
        const val ETX = 0x03
        const val EOT = 0x04
        const val SEP = 0x05
        const val NAK = 0x15
        val CHARSET: Charset = Charset.forName("windows-1251")
        val SYNTAX get() = DeviceError(0, 0)
        val NOT_PERMITTED get() = DeviceError(1, 1)

        fun checksum(body: ByteArray): IntArray {
            val sum = body.sumOf { it.toInt() and 0xFF }
            return IntArray(4) { i -> ((sum shr (12 - 4 * i)) and 0x0F) + 0x30 }
        }
    }
}
