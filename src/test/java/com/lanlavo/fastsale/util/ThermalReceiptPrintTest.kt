package com.lanlavo.fastsale.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.RegistrationDTO
import com.lanlavo.fastsale.ui.viewmodel.OrderRow
import com.lanlavo.stubs.printer.ThermalPrinterStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
class ThermalReceiptPrintTest {
    @get:Rule val tmp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Matches the CP1251_DATECS code page selected in the first test, so the printed text can be
     * searched as strings.
     */
    private val cp1251 = Charset.forName("windows-1251")
    /**
     * The 20% VAT rate matters only in the invoice test, where VAT is added on top of net prices.
     */
    private val coffee = ItemDTO(id = 1, name = "Кафе на зърна", measure = "бр", vatRatePercent = 20.0)

    @Test
    fun saleReceiptIsFormattedAndSentToThePrinter() {
        val jobFile = tmp.newFile("printer.bin")
        ThermalPrinterStandIn(jobFile).use { printer ->
            val bytes = OrderReceiptFormatter.withEscPosSettings("ESC_POS", "CP1251_DATECS") {
                OrderReceiptFormatter.buildEscPos(
                    dto = RegistrationDTO(companyName = "Ланлаво ООД", bulstat = "204000111", city = "София"),
                    rows = listOf(
                        OrderRow(coffee, quantity = 2.0, price = 5.0, discountPercent = 10.0),
                        OrderRow(ItemDTO(id = 2, name = "Вода", measure = "бр"), quantity = 3.0, price = 1.2),
                    ),
                    documentDiscountPercent = 0.0,
                    maxDiscountPercent = 100.0,
                    userName = "Иван Петров",
                    documentNumber = 42,
                    partnerName = "Клиент ЕООД",
                    paperMm = 80,
                )
            }

            // A null result means the send succeeded; a failure returns a message string, as the
            // last test shows.
            assertNull(SettingsDiagnostics.sendThermalEscPos(context, "LAN", printer.address, bytes, "ESC_POS"))

            // awaitJobs(1) waits for one job, and single() fails if more than one arrived.
            val job = printer.awaitJobs(1).single()
            assertArrayEquals(bytes, job)
            assertArrayEquals(bytes, jobFile.readBytes())
            // ESC @, then ESC t 46 (the saved code page) first; the paper is cut last.
            assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x74, 46), job.copyOfRange(0, 5))
            // The final four bytes are the GS V cut command, so nothing is printed after the cut.
            assertArrayEquals(byteArrayOf(0x1D, 0x56, 66, 3), job.copyOfRange(job.size - 4, job.size))
            val text = String(job, cp1251)
            // Line totals: 2 × 5.00 = 10.00 less 10% gives 9.00, and 3 × 1.20 gives 3.60.
            listOf("Ланлаво ООД", "ЕИК: 204000111", "СТОКОВА РАЗПИСКА", "№ 42", "Клиент: Клиент ЕООД",
                "Кафе на зърна", "2 бр x 5.00", "отстъпка 10%", "9.00", "3.60", "Съставил: Иван Петров")
                .forEach { assertTrue(it, text.contains(it)) }
            // 9.00 + 3.60 = 12.60; the regex allows any run of spaces because padding depends on
            // the paper width.
            assertTrue(Regex("ОБЩО: +12\\.60").containsMatchIn(text))
        }
    }

    @Test
    fun invoiceAddsVatToNetPricesAndCapsTheDiscount() {
        // With CP866 selected, the text is decoded as IBM866 below.
        val bytes = OrderReceiptFormatter.withEscPosSettings("DATECS", "CP866") {
            OrderReceiptFormatter.buildEscPos(
                dto = null,
                // 30 % on the line and 20 % on the document make 44 %, capped at 40 %: 10.00 -> 6.00.
                rows = listOf(OrderRow(coffee, quantity = 1.0, price = 10.0, discountPercent = 30.0)),
                documentDiscountPercent = 20.0,
                maxDiscountPercent = 40.0,
                paperMm = 58,
                documentVatEnabled = false,
                templateType = OrderReceiptFormatter.ReceiptTemplateType.INVOICE,
                orderNumberText = "0000000123",
                copyLabel = "Копие",
            )
        }
        val text = String(bytes, Charset.forName("IBM866"))
        listOf("ФАКТУРА", "№ 0000000123", "Копие", "отстъпка 40%").forEach { assertTrue(it, text.contains(it)) }
        assertTrue(Regex("Данъчна основа: +6\\.00").containsMatchIn(text))
        assertTrue(Regex("ДДС: +1\\.20").containsMatchIn(text))
        assertTrue(Regex("Сума за плащане: +7\\.20").containsMatchIn(text))
        // Code page 17, and a printer without a cutter gets a feed instead of GS V.
        assertArrayEquals(byteArrayOf(0x1B, 0x74, 17), bytes.copyOfRange(2, 5))
        // ISO-8859-1 maps each byte to one character, so this searches the raw bytes for GS
        // followed by V.
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains("\u001DV"))
    }

    @Test
    fun printerChecksReportWhatThePrinterDid() {
        ThermalPrinterStandIn().use { printer ->
            // Both copies go in one job, original first.
            assertNull(
                SettingsDiagnostics.sendThermalEscPosDual(
                    context, "LAN", printer.address, byteArrayOf(1, 2), byteArrayOf(3), thermalProtocol = null
                )
            )
            // Bytes 1, 2 then 3 arrive as one job, so both copies went over a single connection.
            assertArrayEquals(byteArrayOf(1, 2, 3), printer.awaitJobs(1).single())
            // The stand-in answers the ESC/POS status request, so the mode check passes.
            assertTrue(SettingsDiagnostics.verifyDatecsProtocolMode(context, "LAN", printer.address).ok)
        }
        // Binding port 0 and closing at once yields a port number that nothing is listening on.
        val closedPort = ServerSocket(0).use { it.localPort }
        val err = SettingsDiagnostics.sendThermalEscPos(context, "LAN", "127.0.0.1:$closedPort", byteArrayOf(1))
        assertTrue(err!!.startsWith("Няма връзка с принтера (127.0.0.1:$closedPort)"))
        // The calibration print reports through an ok flag and a message rather than a nullable
        // string.
        val setup = SettingsDiagnostics.printCodePageCalibration(context, "LAN", "127.0.0.1:$closedPort")
        assertFalse(setup.ok)
        assertTrue(setup.message.startsWith("Няма връзка с принтера"))
    }
}
