package com.lanlavo.fiscal

import com.lanlavo.fiscal.daisy.DaisyClient
import java.math.BigDecimal
import java.math.RoundingMode

/** Текстът и сумите на фискалните документи, както се пращат към ФУ. */
object FiscalReceiptPrinter {

    fun printInvoiceBuyer(daisy: DaisyClient, buyer: FiscalInvoiceBuyer) {
        daisy.invoiceClientData(
            eik = buyer.eik,
            name = buyer.name,
            mol = buyer.mol,
            address = buyer.address,
            vatNumber = buyer.vatNumber,
        )
    }

    /** Blank detail lines are left out. */
    fun wrappedDetailLines(document: FiscalSaleDocument): List<String> =
        wrap(document.detailLines.filter { it.isNotBlank() }, document.printColumns)

    fun wrappedStornoDetailLines(document: FiscalStornoDocument): List<String> =
        wrap(document.detailLines.filter { it.isNotBlank() }, document.printColumns)

    /** Blank lines stay, so the document keeps its spacing. */
    fun linesForNonFiscalPrint(document: FiscalNonFiscalDocument): List<String> =
        wrap(document.lines, document.printColumns)

    /** The device rounds each line to the cent, so the total is the sum of rounded lines. */
    fun fiscalTotal(document: FiscalSaleDocument): BigDecimal =
        document.lines.fold(BigDecimal.ZERO.setScale(2)) { sum, line ->
            sum + line.unitPrice.multiply(line.quantity).setScale(2, RoundingMode.HALF_UP)
        }

    /** Word wrap at [columns]; a word longer than a line is cut. */
    private fun wrap(lines: List<String>, columns: Int): List<String> =
        lines.flatMap { line ->
            val text = line.trimEnd()
            if (text.isBlank()) return@flatMap listOf("")
            val out = mutableListOf<String>()
            var current = ""
            text.split(' ').filter { it.isNotEmpty() }.forEach { word ->
                var rest = word
                while (rest.length > columns) {
                    if (current.isNotEmpty()) out.add(current).also { current = "" }
                    out.add(rest.take(columns))
                    rest = rest.drop(columns)
                }
                current = when {
                    current.isEmpty() -> rest
                    current.length + 1 + rest.length <= columns -> "$current $rest"
                    else -> { out.add(current); rest }
                }
            }
            if (current.isNotEmpty()) out.add(current)
            out
        }
}
