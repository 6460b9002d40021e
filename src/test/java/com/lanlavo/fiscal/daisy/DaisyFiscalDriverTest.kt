package com.lanlavo.fiscal.daisy

import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.fiscal.FiscalDeviceDriver
import com.lanlavo.fiscal.FiscalErrorMessages
import com.lanlavo.fiscal.FiscalInvoiceBuyer
import com.lanlavo.fiscal.FiscalNonFiscalDocument
import com.lanlavo.fiscal.FiscalPayment
import com.lanlavo.fiscal.FiscalPaymentKind
import com.lanlavo.fiscal.FiscalPeriodReportRequest
import com.lanlavo.fiscal.FiscalSaleDocument
import com.lanlavo.fiscal.FiscalSaleLine
import com.lanlavo.fiscal.FiscalStornoDocument
import com.lanlavo.stubs.fiscal.DaisyDeviceStandIn
import com.lanlavo.stubs.fiscal.FastBridgeStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.math.BigDecimal
import java.net.ServerSocket
import java.time.LocalDate

/** The Daisy driver over the TCP transport, against the device stand-in on 127.0.0.1. */
class DaisyFiscalDriverTest {

    private lateinit var device: DaisyDeviceStandIn
    /**
     * JUnit creates a new instance per test, so each test gets its own driver; the non-null
     * assertion fails if DAISY has no driver.
     */
    private val driver = FiscalDeviceDriver.forBrand(FiscalBrand.DAISY)!!

    @Before
    fun setUp() {
        device = DaisyDeviceStandIn().start()
        // The connect result is not checked here; a failed connect shows up in the test's first
        // driver call.
        connect(lanConfig(device.port))
    }

    @After
    fun tearDown() {
        runBlocking { driver.disconnect() }
        device.close()
    }

    private fun lanConfig(port: Int) = FiscalDeviceConfig(
        brand = FiscalBrand.DAISY,
        modelId = "daisy_compact_s",
        communicationType = FiscalCommunicationType.LAN,
        address = "127.0.0.1:$port",
    )

    /**
     * connect is a suspend function returning a Result, so failures come back as values instead of
     * exceptions.
     */
    private fun connect(config: FiscalDeviceConfig): Result<Unit> = runBlocking { driver.connect(config) }

    /**
     * Two lines total 1.20 × 2 + 2.35 × 1 = 4.75, while 5.00 is handed over in cash; passing an
     * invoice number also adds a buyer.
     */
    private fun sale(invoiceNumber: String? = null) = FiscalSaleDocument(
        operatorNumber = "1",
        operatorPassword = "0000",
        lines = listOf(
            FiscalSaleLine("Хляб", "Б", BigDecimal("1.20"), BigDecimal("2")),
            FiscalSaleLine("Мляко 3%", "Б", BigDecimal("2.35"), BigDecimal("1")),
        ),
        payments = listOf(FiscalPayment(FiscalPaymentKind.CASH, BigDecimal("5.00"))),
        uniqueSaleNumber = "DY123456-0001-0000017",
        detailLines = listOf("Продажба № 17"),
        invoiceBuyer = invoiceNumber?.let { FiscalInvoiceBuyer(eik = "123456789", name = "Фирма ООД") },
        invoiceNumber = invoiceNumber,
    )

    /**
     * Refers to original receipt 12 under the same UNP as the sale, with one line of 2.40 paid
     * exactly.
     */
    private val storno = FiscalStornoDocument(
        operatorNumber = "1",
        operatorPassword = "0000",
        originalUnp = "DY123456-0001-0000017",
        originalReceiptNumber = "12",
        originalDateTime = "05.03.2025 14:20:11",
        originalFmNumber = "36123456",
        stornoReason = "R",
        lines = listOf(FiscalSaleLine("Хляб", "Б", BigDecimal("1.20"), BigDecimal("2"))),
        payments = listOf(FiscalPayment(FiscalPaymentKind.CASH, BigDecimal("2.40"))),
    )

    private fun commandsOf(cmd: Int) = device.commands.filter { it.first == cmd }.map { it.second }

    @Test
    fun saleReceiptIsPrintedAndPaidWithTheFiscalTotal() {
        val result = runBlocking { driver.printFiscalReceipt(sale()) }.getOrThrow()

        assertEquals("1", result.receiptNumber)
        assertEquals("4.75", result.receiptSum)
        assertEquals("36123456", result.fiscalMemorySerialNumber)
        assertEquals("Фискален бон: OK", result.statusMessage)
        // The open command carries operator "1", password "0000" and the UNP, with a "1" between
        // the password and the UNP.
        assertEquals(listOf("1,0000,1,DY123456-0001-0000017"), commandsOf(48))
        assertEquals(listOf("Продажба № 17"), commandsOf(54))
        // The whole fiscal total is paid in cash, not the 5.00 the customer handed over.
        assertEquals(listOf("\tP4.75"), commandsOf(53))
        val receipt = device.receipts.single()
        assertEquals("sale", receipt.kind)
        // Items are sent as name, tab, VAT group, then price*qty, with the price trimmed to "1.2".
        assertEquals(listOf("Хляб\tБ1.2*2", "Мляко 3%\tБ2.35*1"), receipt.items)
    }

    @Test
    fun fiscalInvoiceSetsTheDeviceNumberingOrRefusesANumberBehindIt() {
        // Sets the device's invoice range to 100..200 with 101 as the next number, behind the 105
        // the sale asks for.
        device.invoiceStart = 100
        device.invoiceEnd = 200
        device.invoiceNext = 101

        val result = runBlocking { driver.printFiscalReceipt(sale(invoiceNumber = "0000000105")) }.getOrThrow()
        // The driver moved the device's numbering to 105 so the invoice could print, and returns
        // the number without leading zeros.
        assertEquals("105", result.invoiceNumber)
        assertEquals("Фискална фактура: OK", result.statusMessage)
        // Reads of command 66 carry empty data, so filtering them out leaves only the command that
        // set the range to 105..200.
        assertEquals(listOf("105,200"), commandsOf(66).filter { it.isNotEmpty() })
        assertEquals("invoice", device.receipts.single().kind)

        // The device now expects 106; an older number cannot be issued and no receipt opens.
        val error = runBlocking { driver.printFiscalReceipt(sale(invoiceNumber = "0000000104")) }.exceptionOrNull()!!
        assertTrue(error.message!!.startsWith("ФУ очаква фактура № 106, системата издаде № 0000000104."))
        // The only open command is the one from the first invoice, so the refused number never
        // reached the device.
        assertEquals(1, commandsOf(48).size)

        // The buyer's data are refused: the opened invoice receipt is cancelled, so the next one opens.
        device.fault = DaisyDeviceStandIn.Fault(cmd = 57, code = 1)
        val buyerError = runBlocking { driver.printFiscalReceipt(sale(invoiceNumber = "0000000106")) }.exceptionOrNull()!!
        assertTrue(buyerError.message!!.endsWith("Отвореният бон е анулиран."))
        device.fault = null
        runBlocking { driver.printFiscalReceipt(sale(invoiceNumber = "0000000106")) }.getOrThrow()
    }

    @Test
    fun stornoOpensWithTheOriginalReceiptData() {
        val result = runBlocking { driver.printStorno(storno) }.getOrThrow()

        assertEquals("Сторно фискален бон: OK", result.statusMessage)
        assertEquals("DY123456-0001-0000017", result.uniqueSaleNumber)
        // The storno open carries the operator, the UNP, the reason with "0" appended, the receipt
        // number padded to 7 digits, the date and time as two-digit fields without separators, and
        // the fiscal memory number.
        assertEquals(listOf("1,DY123456-0001-0000017,R0,0000012,050325142011,36123456"), commandsOf(48))
        val receipt = device.receipts.single()
        assertEquals("storno", receipt.kind)
        assertEquals(BigDecimal("2.40"), receipt.total)
    }

    @Test
    fun stornoFallsBackToGroupCWhenTheDeviceRejectsCompactS() {
        device.fault = DaisyDeviceStandIn.Fault(cmd = 48, notPermitted = true)

        val result = runBlocking { driver.printStorno(storno) }.getOrThrow()

        assertEquals("Сторно фискален бон: OK", result.statusMessage)
        // After the open is refused, the driver sends command 43 with tab-separated fields, the
        // full date and time, and the UNP last.
        assertEquals(listOf("1\t0000\t1\t1\t12\t05.03.2025 14:20:11\t36123456\tDY123456-0001-0000017\t"), commandsOf(43))
        assertEquals(listOf("Хляб\t2\t1.20\t2.000\t"), device.receipts.single().items)
        // Payment is sent as tab fields, with the amount 2.40 in the second field.
        assertEquals(listOf("0\t2.40\t"), commandsOf(53))
    }

    @Test
    fun aLinkLostAfterAReceiptClosedDoesNotPrintItAgain() {
        // The link drops as the document number is read, after the device closed the receipt.
        device.fault = DaisyDeviceStandIn.Fault(cmd = 113, dropLink = true)
        // With command 113 dropped, the receipt that had already closed is still reported as OK.
        assertEquals("Фискален бон: OK", runBlocking { driver.printFiscalReceipt(sale()) }.getOrThrow().statusMessage)
        // The storno after the lost link also prints, so the driver reconnects before its next
        // document.
        assertEquals("Сторно фискален бон: OK", runBlocking { driver.printStorno(storno) }.getOrThrow().statusMessage)

        // The link drops as the invoice's original opens, after the fiscal receipt closed.
        device.fault = DaisyDeviceStandIn.Fault(cmd = 38, dropLink = true)
        val invoice = FiscalNonFiscalDocument(listOf("Фактура № 0000000105"))
        val settlement = runBlocking { driver.printSettlementBonAndNonFiscalInvoice(sale(), invoice, invoice) }.getOrThrow()
        // The settlement reports the fiscal receipt as OK and appends why the invoice did not
        // print.
        assertTrue(settlement.statusMessage!!.startsWith("Фискален бон: OK. Фактурата не е отпечатана:"))
        // Each fiscal receipt closed exactly once; none was printed again after a lost link.
        assertEquals(listOf("sale", "storno", "sale"), device.receipts.map { it.kind })
    }

    @Test
    fun reportsAndCashOperationsReachTheDevice() = runBlocking {
        driver.printXReport().getOrThrow()
        driver.printZReport().getOrThrow()
        driver.printPeriodReport(FiscalPeriodReportRequest(LocalDate.of(2025, 3, 1), LocalDate.of(2025, 3, 31))).getOrThrow()
        driver.cashIn(BigDecimal("50.00")).getOrThrow()
        driver.cashOut(BigDecimal("20")).getOrThrow()

        // The X report is sent as "2" and the Z report as "0".
        assertEquals(listOf("2", "0"), commandsOf(69))
        // Period bounds are sent as two-digit day, month and year, without separators.
        assertEquals(listOf("010325,310325"), commandsOf(94))
        // Amounts lose trailing zeros, so 50.00 becomes "50", and cash out is sent as a negative
        // amount.
        assertEquals(listOf("50", "-20"), commandsOf(70))
        val status = driver.getStatus()
        assertEquals(true, status.fiscalized)
        assertEquals("DY123456", status.serialNumber)
    }

    @Test
    fun deviceErrorsReachTheCallerAsFiscalErrorMessagesWordsThem() {
        // Error code 91: the device wants a Z report first.
        device.fault = DaisyDeviceStandIn.Fault(cmd = 48, code = 91)
        val zError = runBlocking { driver.printFiscalReceipt(sale()) }.exceptionOrNull()
        // userMessage turns the device error into the same text that zReportRequiredMessage
        // returns.
        assertEquals(FiscalErrorMessages.zReportRequiredMessage(), FiscalErrorMessages.userMessage(zError))

        // Paper runs out on a line: the open receipt is cancelled and the reason shown as it came.
        device.fault = DaisyDeviceStandIn.Fault(cmd = 52, paperOut = true)
        val paperError = runBlocking { driver.printFiscalReceipt(sale()) }.exceptionOrNull()
        assertEquals(
            "Daisy cmd 52: Край на хартията. Отвореният бон е анулиран.",
            FiscalErrorMessages.userMessage(paperError),
        )
        // Command 60, which cancels the open receipt, is among the last three commands sent.
        assertTrue(device.commands.map { it.first }.takeLast(3).contains(60))
        assertTrue(device.receipts.isEmpty())
    }

    @Test
    fun aDeviceThatDoesNotAnswerIsNamedByAddress() {
        // Binding port 0 and closing at once leaves a port with no listener.
        val port = ServerSocket(0).use { it.localPort }
        val error = connect(lanConfig(port)).exceptionOrNull()
        assertTrue(FiscalErrorMessages.userMessage(error).startsWith("Няма връзка с 127.0.0.1:$port."))
    }

    @Test
    fun fastBridgeOpensTheComPortAndRelaysTheFrames() {
        FastBridgeStandIn(device.port).start().use { bridge ->
            val config = lanConfig(device.port).copy(
                communicationType = FiscalCommunicationType.BRIDGE,
                bridgeHost = "127.0.0.1:${bridge.port}",
                bridgeComPort = "COM7",
            )
            connect(config).getOrThrow()
            runBlocking { driver.printXReport() }.getOrThrow()
            // Exactly one OPEN request reached the bridge, naming COM7 at 115200.
            assertEquals(listOf("OPEN COM7 115200"), bridge.openRequests)
            // The X report's command reached the device through the bridge.
            assertEquals(listOf("2"), commandsOf(69))
        }
    }
}
