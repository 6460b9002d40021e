/*
 * Sets the contract each brand's driver fulfils: connect with a FiscalDeviceConfig, read status,
 * print reports, move cash, and print the sale, invoice, storno and credit documents from
 * FiscalDocuments. Most operations return a Result, and document prints carry a FiscalPrintResult
 * holding the receipt number, UNP and fiscal memory data. The companion maps a brand to its
 * driver.
 */
package com.lanlavo.fiscal

import com.lanlavo.fiscal.daisy.DaisyFiscalDriver
import java.math.BigDecimal

/** Драйвер на фискално устройство от една марка. */
interface FiscalDeviceDriver {
    val brand: FiscalBrand

    suspend fun connect(config: FiscalDeviceConfig): Result<Unit>
    suspend fun disconnect()
    fun deviceSerialNumber(): String?
    suspend fun getStatus(): FiscalDeviceStatus

    suspend fun printXReport(): Result<Unit>
    suspend fun printZReport(): Result<Unit>
    suspend fun printPeriodReport(request: FiscalPeriodReportRequest): Result<Unit>
    suspend fun syncDateTime(): Result<Unit>
    suspend fun printDuplicate(): Result<Unit>
    suspend fun printTestReceipt(): Result<Unit>
    suspend fun printDiagnostic(): Result<Unit>
    suspend fun emergencyCancelOpenReceipt(): Result<Unit>
    suspend fun cashIn(amount: BigDecimal): Result<Unit>
    suspend fun cashOut(amount: BigDecimal): Result<Unit>

    suspend fun printFiscalReceipt(document: FiscalSaleDocument): Result<FiscalPrintResult>
    /**
     * One call covers one fiscal receipt plus the original and copy of the invoice as non-fiscal
     * documents, and returns a single Result for all three.
     */
    suspend fun printSettlementBonAndNonFiscalInvoice(
        fiscalDocument: FiscalSaleDocument,
        originalInvoice: FiscalNonFiscalDocument,
        copyInvoice: FiscalNonFiscalDocument,
    ): Result<FiscalPrintResult>
    suspend fun printNonFiscalDocument(document: FiscalNonFiscalDocument): Result<FiscalPrintResult>
    suspend fun printFiscalInvoice(document: FiscalInvoiceDocument): Result<FiscalPrintResult>
    suspend fun printStorno(document: FiscalStornoDocument): Result<FiscalPrintResult>
    suspend fun printCreditNote(document: FiscalCreditDocument): Result<FiscalPrintResult>

    /**
     * Each call builds a new DaisyFiscalDriver, so two callers never share connection state
     * through this factory.
     */
    companion object {
        /**
         * The driver for a brand. Daisy is the only brand with a driver; the others are not
         * [FiscalBrand.integrationReady] and get none.
         */
        fun forBrand(brand: FiscalBrand): FiscalDeviceDriver? =
            if (brand == FiscalBrand.DAISY) DaisyFiscalDriver() else null
    }
}
