/*
 * Drives a Daisy fiscal device through a DaisyClient opened over a FiscalTransport. It covers the
 * FiscalDeviceDriver operations: reports, clock sync, cash in and out, fiscal receipts and
 * invoices, non-fiscal documents and storno receipts. Every public suspend operation runs its work
 * through io, which switches to Dispatchers.IO and holds a single Mutex, so the connection fields
 * are changed by one call at a time. Sessions open lazily in ensureConnected and are dropped by
 * disconnectInternal when an error looks like a transport failure; print operations then retry on
 * a fresh session. A storno tries three command families in turn, and inside each family tries
 * several line and payment formats, moving on only when the device rejects a command.
 */
package com.lanlavo.fiscal.daisy

import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalCreditDocument
import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.fiscal.FiscalDeviceDriver
import com.lanlavo.fiscal.FiscalDeviceStatus
import com.lanlavo.fiscal.FiscalInvoiceDocument
import com.lanlavo.fiscal.FiscalInvoiceInterval
import com.lanlavo.fiscal.FiscalInvoiceIntervalSync
import com.lanlavo.fiscal.FiscalInvoiceNumberParser
import com.lanlavo.fiscal.FiscalNonFiscalDocument
import com.lanlavo.fiscal.FiscalPaymentKindResolver
import com.lanlavo.fiscal.FiscalPeriodReportRequest
import com.lanlavo.fiscal.FiscalPrintResult
import com.lanlavo.fiscal.FiscalReceiptPaymentExecutor
import com.lanlavo.fiscal.FiscalReceiptPrinter
import com.lanlavo.fiscal.FiscalSaleDocument
import com.lanlavo.fiscal.FiscalSaleLine
import com.lanlavo.fiscal.FiscalStornoDocument
import com.lanlavo.fiscal.FiscalVatGroupParser
import com.lanlavo.fiscal.transport.FiscalTransport
import com.lanlavo.fiscal.transport.FiscalTransportFactory

import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds at most one device session. Code that writes the fields below runs inside io blocks, the
 * only exception being the unlocked read in deviceSerialNumber.
 */
class DaisyFiscalDriver : FiscalDeviceDriver {

    override val brand = FiscalBrand.DAISY

    /**
     * Last configuration passed to connect. disconnectInternal leaves it in place, so
     * ensureConnected can rebuild the session after a transport failure without another connect
     * call.
     */
    private var config: FiscalDeviceConfig? = null
    private var transport: FiscalTransport? = null
    private var client: DaisyClient? = null
    /**
     * Filled from openSession and cleared on disconnect. It supplies the serial and fiscal memory
     * numbers for status and print results, so those are null while no session is open.
     */
    private var deviceInfo: DaisyDeviceInfo? = null
    /**
     * Set to true only after openSession has returned and client is assigned. ensureConnected
     * treats connected plus a non-null client as proof that a session exists.
     */
    private var connected = false

    /**
     * A kotlinx Mutex is not reentrant. Code already inside io must call the private *Once
     * helpers, never the public suspend methods, or it would wait on itself.
     */
    private val mutex = Mutex()

    /**
     * Returns success at once when a session is already open for an equal config, without touching
     * the device. Otherwise it closes the old session and opens a new one. Exceptions from
     * transport creation or the handshake come back as a failed Result.
     */
    override suspend fun connect(config: FiscalDeviceConfig): Result<Unit> = io {
        runCatching {
            // The check relies on the config's equals, so any changed field forces a new session.
            if (connected && client != null && this.config == config) return@runCatching
            disconnectInternal()
            // The config is stored before the handshake. If openSession throws, a later
            // ensureConnected retries with this config. In that case connected stays false,
            // because disconnectInternal has just cleared it.
            this.config = config
            val tr = FiscalTransportFactory.create(config)
            val daisy = DaisyClient(tr)
            // transport, client and connected are assigned only after openSession returns, so a
            // failed handshake never leaves a half-set session behind.
            deviceInfo = daisy.openSession()
            transport = tr
            client = daisy
            connected = true
        }
    }

    override suspend fun disconnect() {
        io { disconnectInternal() }
    }

    /**
     * Each closeSession error is swallowed, because the link may already be gone. The references
     * are cleared whatever happens. config is kept on purpose for reconnection.
     */
    private fun disconnectInternal() {
        runCatching { client?.closeSession() }
        transport = null
        client = null
        deviceInfo = null
        connected = false
    }

    /**
     * Reads deviceInfo without the mutex. The result is null when there is no session or when the
     * serial is blank after trimming.
     */
    override fun deviceSerialNumber(): String? =
        deviceInfo?.serialNumber?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Does not reconnect. With no session it returns a disconnected status instead of failing.
     * With a session it reports the cached deviceInfo, falling back to the configured model name
     * for the model.
     */
    override suspend fun getStatus(): FiscalDeviceStatus = io {
        if (!connected) {
            return@io FiscalDeviceStatus(connected = false, message = "Не е свързано.")
        }
        val cfg = config
        // The reply is discarded and any failure is swallowed, so a status query error does not
        // change the reported status.
        runCatching { client?.getStatus() }
        // Unlike the line above, this call is not wrapped. An exception here leaves getStatus, and
        // therefore io, uncaught. The value is null only when client is null.
        val fiscal = client?.isFiscalized()
        FiscalDeviceStatus(
            connected = true,
            serialNumber = deviceInfo?.serialNumber,
            fiscalMemoryId = deviceInfo?.fiscalMemoryNumber,
            deviceModel = deviceInfo?.deviceModel ?: cfg?.model?.displayName,
            fiscalized = fiscal,
            message = buildStatusMessage(cfg, fiscal),
        )
    }

    /**
     * The warning is appended only for an explicit false. Both true and null, meaning the state is
     * unknown, return the plain summary line. With cfg null and fiscal false, the result starts
     * with " · " after an empty base.
     */
    private fun buildStatusMessage(cfg: FiscalDeviceConfig?, fiscal: Boolean?): String {
        val base = cfg?.summaryLine().orEmpty()
        if (fiscal != false) return base
        return "$base · Нефискализирано (тестов режим — нефискални бонове)"
    }

    /**
     * runCmd connects on demand and disconnects on a transport failure. The client?. call cannot
     * be skipped in practice, because ensureConnected has just set client.
     */
    override suspend fun printXReport(): Result<Unit> = runCmd { client?.dailyReportX() }

    override suspend fun printZReport(): Result<Unit> = runCmd { client?.dailyReportZ() }

    /**
     * Both bounds are sent as two-digit day, month and year with no separators, following
     * PERIOD_DATE.
     */
    override suspend fun printPeriodReport(request: FiscalPeriodReportRequest): Result<Unit> =
        runCmd { client?.reportByDates(formatPeriodDate(request.from), formatPeriodDate(request.to)) }

    override suspend fun syncDateTime(): Result<Unit> = runCmd {
        // Uses the host's local clock and default time zone, not the device's. The date is sent as
        // dd-MM-yy and the time as HH:mm:ss.
        val now = LocalDateTime.now()
        client?.setDateTime(now.format(DATE_FORMAT), now.format(TIME_FORMAT))
    }

    override suspend fun printDuplicate(): Result<Unit> = runCmd {
        client?.printDuplicate()
    }

    override suspend fun printTestReceipt(): Result<Unit> = runCmd {
        // Operator number and password come from the stored config. The till number "1" and VAT
        // group "Б" are fixed for this receipt.
        val cfg = config ?: error("Липсва конфигурация.")
        client?.printTestReceipt(
            operator = cfg.operatorNumber,
            password = cfg.operatorPassword,
            tillNumber = "1",
            vatGroup = "Б",
        ) ?: error("Няма Daisy клиент.")
    }

    override suspend fun printDiagnostic(): Result<Unit> = runCmd {
        client?.printDiagnostic()
    }

    /**
     * Does not go through runCmd, so a transport failure here is returned without calling
     * disconnectInternal. The explicit Unit type argument keeps the block's result Unit whatever
     * waitReady returns.
     */
    override suspend fun emergencyCancelOpenReceipt(): Result<Unit> = io {
        runCatching<Unit> {
            ensureConnected()
            client?.cancelReceipt()
            client?.waitReady()
        }
    }

    /**
     * The amount is sent with its sign and without trailing zeros, for example 12.50 becomes
     * "12.5".
     */
    override suspend fun cashIn(amount: BigDecimal): Result<Unit> = runCmd {
        client?.cashInOut(formatAmount(amount))
    }

    /**
     * Cash out is sent as a negative amount. 12.50 becomes "-12.5", while an amount that is
     * already negative, such as -5, stays "-5".
     */
    override suspend fun cashOut(amount: BigDecimal): Result<Unit> = runCmd {
        client?.cashInOut(formatCashOut(amount))
    }

    /**
     * Only transport failures are retried, each time after dropping the session, pausing 800 ms
     * and reconnecting. Any other failure returns at once, wrapped by wrapPrintError. An
     * IOException that printFiscalReceiptOnce wrapped is still seen as a transport failure,
     * because isTransportFailure walks the cause chain.
     */
    override suspend fun printFiscalReceipt(document: FiscalSaleDocument): Result<FiscalPrintResult> = io {
        // Invoices get three attempts and plain receipts two. With a buyer, attempt 0 uses the
        // current session, while attempts 1 and 2 force a reconnect inside printFiscalReceiptOnce.
        val maxAttempts = if (document.invoiceBuyer != null) 3 else 2
        var lastError: Throwable? = null
        for (attempt in 0 until maxAttempts) {
            runCatching {
                printFiscalReceiptOnce(document, forceReconnect = attempt > 0)
            }.onSuccess { return@io Result.success(it) }
                .onFailure {
                    lastError = it
                    // The last attempt, or any non-transport error, ends the loop. A final
                    // transport failure still drops the session so that the next call reconnects.
                    if (!isTransportFailure(it) || attempt == maxAttempts - 1) {
                        if (isTransportFailure(it)) disconnectInternal()
                        return@io Result.failure(wrapPrintError(it))
                    }
                    disconnectInternal()
                    // The sleep blocks the IO thread while the mutex is held, so no other driver
                    // call reaches the device during the pause.
                    Thread.sleep(800)
                }
        }
        Result.failure(wrapPrintError(lastError))
    }

    /**
     * DaisyFiscalException and other Exceptions pass through unchanged. A bare IOException becomes
     * a DaisyFiscalException with a Bluetooth hint and the original as cause. A non-Exception
     * Throwable is wrapped in a plain Exception, and null gives a generic IllegalStateException.
     */
    private fun wrapPrintError(error: Throwable?): Exception = when {
        error == null -> IllegalStateException("Неуспешен фискален печат.")
        error is DaisyFiscalException -> error
        error is IOException -> DaisyFiscalException(
            "Bluetooth връзката с ФУ прекъсна. Дръжте таблета близо до устройството и опитайте отново.",
            error,
        )
        error is Exception -> error
        else -> Exception(error.message ?: "Неуспешен фискален печат.", error)
    }

    /**
     * Sequence: optional reconnect, invoice-number check, open a receipt, print buyer data and
     * detail text, register items, pay, close, then read the last document number. Any exception
     * after the receipt is opened cancels it before being rethrown as a DaisyFiscalException.
     */
    private fun printFiscalReceiptOnce(document: FiscalSaleDocument, forceReconnect: Boolean): FiscalPrintResult {
        if (forceReconnect) disconnectInternal()
        ensureConnected()
        val daisy = client ?: error("Няма Daisy клиент.")
        val invoiceBuyer = document.invoiceBuyer
        // Invoices allow 120 s per device command, while plain receipts use the 30 s default. The
        // same value is passed to every text, item and payment call below.
        val printTimeoutMs = if (invoiceBuyer != null) PRINT_LINE_TIMEOUT_MS else DEFAULT_LINE_TIMEOUT_MS
        var receiptStarted = false

        try {
            if (invoiceBuyer != null) {
                // Runs while receiptStarted is still false, so a numbering mismatch fails without
                // a cancel, because nothing is open on the device yet.
                prepareFiscalInvoiceNumber(daisy, document.invoiceNumber)
                daisy.startFiscalInvoiceReceipt(
                    operator = document.operatorNumber,
                    password = document.operatorPassword,
                    tillNumber = document.tillNumber,
                    uniqueSaleNumber = document.uniqueSaleNumber,
                )
                // Set before the buyer block prints, so a failure while printing the buyer data
                // still cancels the invoice receipt.
                receiptStarted = true
                FiscalReceiptPrinter.printInvoiceBuyer(daisy, invoiceBuyer)
            } else {
                openSaleReceipt(
                    daisy,
                    operator = document.operatorNumber,
                    password = document.operatorPassword,
                    tillNumber = document.tillNumber,
                    uniqueSaleNumber = document.uniqueSaleNumber,
                )
            }
            receiptStarted = true
            FiscalReceiptPrinter.wrappedDetailLines(document).forEach { line ->
                daisy.printFreeText(line, timeoutMs = printTimeoutMs)
                // In invoice mode each free-text line is followed by a FREE_TEXT_PACE_MS (120 ms)
                // pause. Plain receipts send the lines back to back.
                if (invoiceBuyer != null) Thread.sleep(FREE_TEXT_PACE_MS)
            }
            // Prices and quantities keep their sign and lose trailing zeros. A price of 2.50 with
            // quantity 1.000 is sent as "2.5" and "1".
            document.lines.forEach { line ->
                daisy.saleItem(
                    name = line.name,
                    vatGroup = line.vatGroup,
                    unitPrice = formatAmount(line.unitPrice),
                    quantity = formatAmount(line.quantity),
                    timeoutMs = printTimeoutMs,
                )
            }
            // The first payment entry is the primary payment. An empty list fails here after the
            // items are registered, so the catch below cancels the receipt.
            val total = document.payments.firstOrNull() ?: error("Липсва плащане.")
            // The total comes from the document's lines through FiscalReceiptPrinter, not from the
            // payment amount. Each step that paymentSteps returns is sent as one totalPayment call
            // with an empty change field.
            val fiscalTotal = FiscalReceiptPrinter.fiscalTotal(document)
            val paymentSteps = FiscalReceiptPaymentExecutor.paymentSteps(
                brand = FiscalBrand.DAISY,
                total = fiscalTotal,
                primaryPayment = total,
            )
            paymentSteps.forEach { step ->
                daisy.totalPayment(
                    name = step.label,
                    change = "",
                    paidMode = step.paidMode,
                    amount = formatAmount(step.amount),
                    timeoutMs = printTimeoutMs,
                )
            }
            // Returns a nullable pair: the first value becomes receiptNumber and the second
            // becomes receiptSum. Both are null when the device reports nothing.
            val endSum = daisy.endFiscalReceipt()
            // The last document number is read only after the device reports ready. The receipt is
            // closed by then, so a failed read leaves the number unknown and prints nothing again.
            val lastInvoice = runCatching {
                daisy.waitReady()
                daisy.readLastIssuedDocumentNumber()
            }.getOrNull()
            // receiptDateTime is the host clock at completion, formatted without a zone, not a
            // time read from the device.
            return FiscalPrintResult(
                receiptNumber = endSum?.first?.toString(),
                receiptSum = endSum?.second?.toString(),
                invoiceNumber = lastInvoice?.toString(),
                uniqueSaleNumber = document.uniqueSaleNumber,
                fiscalMemorySerialNumber = deviceInfo?.fiscalMemoryNumber,
                receiptDateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")),
                statusMessage =
                    if (invoiceBuyer != null) "Фискална фактура: OK" else "Фискален бон: OK",
            )
        } catch (error: Exception) {
            // Cancel and waitReady each have their own runCatching, so a cleanup error never
            // replaces the error that triggered it.
            if (receiptStarted) {
                runCatching { daisy.cancelReceipt() }
                runCatching { daisy.waitReady() }
            }
            // A DaisyFiscalException raised after opening gets the "receipt annulled" suffix. Any
            // other exception becomes a DaisyFiscalException that keeps the original as cause,
            // which lets the retry loop still detect IOException causes.
            val wrapped = when {
                error is DaisyFiscalException && receiptStarted ->
                    DaisyFiscalException(
                        "${error.message} Отвореният бон е анулиран.",
                        error,
                    )
                error is DaisyFiscalException -> error
                else -> {
                    val base = error.message ?: "Грешка при печат."
                    DaisyFiscalException(
                        if (receiptStarted) "$base Отвореният бон е анулиран." else base,
                        error,
                    )
                }
            }
            throw wrapped
        }
    }

    /**
     * Uses the same two-attempt retry rule as printNonFiscalDocument. Because invoice-copy errors
     * are caught inside the Once helper, only failures of the fiscal receipt itself reach this
     * loop.
     */
    override suspend fun printSettlementBonAndNonFiscalInvoice(
        fiscalDocument: FiscalSaleDocument,
        originalInvoice: FiscalNonFiscalDocument,
        copyInvoice: FiscalNonFiscalDocument,
    ): Result<FiscalPrintResult> = io {
        val maxAttempts = 2
        var lastError: Throwable? = null
        for (attempt in 0 until maxAttempts) {
            runCatching {
                printSettlementBonAndNonFiscalInvoiceOnce(
                    fiscalDocument = fiscalDocument,
                    originalInvoice = originalInvoice,
                    copyInvoice = copyInvoice,
                    forceReconnect = attempt > 0,
                )
            }.onSuccess { return@io Result.success(it) }
                .onFailure {
                    lastError = it
                    if (!isTransportFailure(it) || attempt == maxAttempts - 1) {
                        if (isTransportFailure(it)) disconnectInternal()
                        return@io Result.failure(wrapPrintError(it))
                    }
                    disconnectInternal()
                    Thread.sleep(800)
                }
        }
        Result.failure(wrapPrintError(lastError))
    }

    private fun printSettlementBonAndNonFiscalInvoiceOnce(
        fiscalDocument: FiscalSaleDocument,
        originalInvoice: FiscalNonFiscalDocument,
        copyInvoice: FiscalNonFiscalDocument,
        forceReconnect: Boolean,
    ): FiscalPrintResult {
        // The fiscal receipt is closed before either invoice copy is printed. A failure while
        // printing a copy is told in the status, so the caller does not print the receipt again.
        val fiscalResult = printFiscalReceiptOnce(fiscalDocument, forceReconnect)
        // Фискален бон, после оригинал и копие на фактурата като нефискални бонове.
        val invoiceError = runCatching {
            // Both copies reuse the session the receipt just used. If the copy fails, the original
            // has already printed, and both outcomes appear only in the status text.
            printNonFiscalDocumentOnce(originalInvoice, forceReconnect = false)
            printNonFiscalDocumentOnce(copyInvoice, forceReconnect = false)
        }.exceptionOrNull()
        // wrapPrintError is used here only to get a readable message. The Result stays a success
        // because the fiscal receipt is closed.
        return fiscalResult.copy(
            statusMessage = invoiceError?.let { "Фискален бон: OK. Фактурата не е отпечатана: ${wrapPrintError(it).message}" }
                ?: "Фискален бон + фактура (Оригинал + Копие): OK",
        )
    }

    /**
     * A blank line is sent as a single space through printNonFiscalText, without the long timeout.
     * useFiscalFreeTextWrapping chooses printFreeText instead of printNonFiscalText for the other
     * lines.
     */
    private fun printNonFiscalLines(daisy: DaisyClient, document: FiscalNonFiscalDocument) {
        FiscalReceiptPrinter.linesForNonFiscalPrint(document).forEach { line ->
            when {
                line.isBlank() -> daisy.printNonFiscalText(" ")
                document.useFiscalFreeTextWrapping -> daisy.printFreeText(line, timeoutMs = PRINT_LINE_TIMEOUT_MS)
                else -> daisy.printNonFiscalText(line, timeoutMs = PRINT_LINE_TIMEOUT_MS)
            }
        }
    }

    override suspend fun printNonFiscalDocument(document: FiscalNonFiscalDocument): Result<FiscalPrintResult> = io {
        var lastError: Throwable? = null
        // Makes two attempts, so attempt == 1 is the last one. The retry rule is the same as for
        // fiscal receipts.
        repeat(2) { attempt ->
            runCatching {
                printNonFiscalDocumentOnce(document, forceReconnect = attempt > 0)
            }.onSuccess { return@io Result.success(it) }
                .onFailure {
                    lastError = it
                    if (!isTransportFailure(it) || attempt == 1) {
                        if (isTransportFailure(it)) disconnectInternal()
                        return@io Result.failure(wrapPrintError(it))
                    }
                    disconnectInternal()
                    Thread.sleep(800)
                }
        }
        Result.failure(wrapPrintError(lastError))
    }

    private fun printNonFiscalDocumentOnce(
        document: FiscalNonFiscalDocument,
        forceReconnect: Boolean,
    ): FiscalPrintResult {
        if (forceReconnect) disconnectInternal()
        ensureConnected()
        val daisy = client ?: error("Няма Daisy клиент.")
        // Waiting before opening lets any earlier operation on the device finish. Waiting after
        // closing means the next caller finds the device idle.
        daisy.waitReady()
        daisy.openNonFiscalReceipt()
        printNonFiscalLines(daisy, document)
        daisy.closeNonFiscalReceipt()
        daisy.waitReady()
        return FiscalPrintResult(statusMessage = "Нефискална фактура: OK")
    }

    /**
     * Invoice mode depends only on document.sale.invoiceBuyer being set. The invoice number is
     * taken from the sale as well.
     */
    override suspend fun printFiscalInvoice(document: FiscalInvoiceDocument): Result<FiscalPrintResult> =
        printFiscalReceipt(document.sale)

    /**
     * Retries only transport failures, once. printStornoOnce can also fail with a transport-like
     * message, because its final exception embeds the messages of all three attempts.
     */
    override suspend fun printStorno(document: FiscalStornoDocument): Result<FiscalPrintResult> = io {
        var lastError: Throwable? = null
        repeat(2) { attempt ->
            runCatching {
                printStornoOnce(document, forceReconnect = attempt > 0)
            }.onSuccess { return@io Result.success(it) }
                .onFailure {
                    lastError = it
                    if (!isTransportFailure(it) || attempt == 1) {
                        if (isTransportFailure(it)) disconnectInternal()
                        return@io Result.failure(wrapPrintError(it))
                    }
                    disconnectInternal()
                    Thread.sleep(800)
                }
        }
        Result.failure(wrapPrintError(lastError))
    }

    /**
     * Clears any receipt left open, then tries Compact S, Group C and Group B in that order. The
     * first family that succeeds closes the receipt through buildStornoPrintResult. Each failed
     * family is followed by another cancel, so the next one starts clean. Errors inside a family
     * never stop the chain, including transport errors.
     */
    private fun printStornoOnce(document: FiscalStornoDocument, forceReconnect: Boolean): FiscalPrintResult {
        if (forceReconnect) disconnectInternal()
        ensureConnected()
        val daisy = client ?: error("Няма Daisy клиент.")
        runCatching { daisy.cancelReceipt() }
        runCatching { daisy.waitReady() }

        // exceptionOrNull is null only on success, and the elvis then returns the closed storno's
        // result at once.
        val compactSError = runCatching { printStornoCompactS(daisy, document) }.exceptionOrNull()
            ?: return buildStornoPrintResult(daisy, document)
        runCatching { daisy.cancelReceipt() }
        runCatching { daisy.waitReady() }

        val groupCError = runCatching { printStornoGroupC(daisy, document) }.exceptionOrNull()
            ?: return buildStornoPrintResult(daisy, document)
        runCatching { daisy.cancelReceipt() }
        runCatching { daisy.waitReady() }

        val groupBError = runCatching { printStornoGroupB(daisy, document) }.exceptionOrNull()
            ?: return buildStornoPrintResult(daisy, document)
        runCatching { daisy.cancelReceipt() }
        runCatching { daisy.waitReady() }

        // The combined message lists all three errors, but only Group B's error is kept as cause.
        // isTransportFailure reads this top message too, so a Bluetooth or timeout phrase in any
        // of the three still triggers a retry.
        throw DaisyFiscalException(
            "Сторно не успя (Compact S: ${compactSError.message}" +
                "; Group C: ${groupCError.message}" +
                "; Group B: ${groupBError.message})",
            groupBError,
        )
    }

    /**
     * receiptOpened is set only after the open is verified. Failures after that point cancel the
     * receipt, and wrapStornoStepError then adds the annulled suffix.
     */
    private fun printStornoCompactS(daisy: DaisyClient, document: FiscalStornoDocument) {
        var receiptOpened = false
        try {
            stornoStep("отваряне cmd 48 Compact S") { openStornoReceiptCompactSVerified(daisy, document) }
            receiptOpened = true
            daisy.waitReady()
            printStornoDetailTextLines(daisy, document)
            registerStornoLinesCompactS(daisy, document)
            payStornoCompactS(daisy, document)
        } catch (error: Exception) {
            if (receiptOpened) {
                runCatching { daisy.cancelReceipt() }
                runCatching { daisy.waitReady() }
            }
            throw wrapStornoStepError(error, receiptOpened)
        }
    }

    /** cmd 48: отваря сторно бон Compact S с УНП и FM от оригиналния бон, като пробва кандидат-дати. */
    private fun openStornoReceiptCompactSVerified(daisy: DaisyClient, document: FiscalStornoDocument) {
        // The document number is converted by DaisyStornoDateTime. The date is tried in every form
        // compactSOpenDateCandidates produces.
        val receiptNo = DaisyStornoDateTime.toCompactSReceiptNumber(document.originalReceiptNumber)
        val dateCandidates = compactSOpenDateCandidates(document.originalDateTime)
        var lastError: Exception? = null
        // Before the second and later candidates, any leftover receipt is cancelled. An open
        // counts only when isFiscalReceiptOpenNow reports a receipt after waitReady.
        dateCandidates.forEachIndexed { index, compactDt ->
            if (index > 0) {
                runCatching { daisy.cancelReceipt() }
                runCatching { daisy.waitReady() }
            }
            runCatching {
                daisy.startStornoReceiptCompactS(
                    operator = document.operatorNumber,
                    unp = document.originalUnp,
                    stornoType = compactSStornoType(document.stornoReason),
                    docNumber = receiptNo,
                    dateTime = compactDt,
                    fmNumber = document.originalFmNumber,
                )
                daisy.waitReady()
                // The not-opened exception carries none of STORNO_REJECTED_PHRASES, so
                // isStornoCommandRejected returns false for it and it is rethrown at once instead
                // of trying the next date.
                if (!daisy.isFiscalReceiptOpenNow()) {
                    throw DaisyFiscalException(
                        "cmd 48: ФУ не отвори сторно бон (дата=$compactDt, бележка=$receiptNo). " +
                            "Проверете УНП ${document.originalUnp}, FM ${document.originalFmNumber}.",
                    )
                }
            }.onSuccess { return }
                .onFailure { error ->
                    lastError = error as? Exception ?: Exception(error.message)
                    // Only device rejections move on to the next date. Any other error, including
                    // a transport one, leaves at once.
                    if (!isStornoCommandRejected(error)) throw lastError!!
                }
        }
        throw lastError
            ?: DaisyFiscalException(
                "cmd 48: неуспешно отваряне на сторно за ${stornoOpenContextHint(document)}.",
            )
    }

    /**
     * Gives each retry strategy a fresh receipt with no half-registered lines: it cancels, pauses
     * 400 ms, reopens with the same date search and waits for ready.
     */
    private fun reopenStornoReceiptCompactS(daisy: DaisyClient, document: FiscalStornoDocument) {
        runCatching { daisy.cancelReceipt() }
        runCatching { daisy.waitReady() }
        Thread.sleep(400)
        openStornoReceiptCompactSVerified(daisy, document)
        daisy.waitReady()
    }

    /**
     * Each detail line's failure is swallowed, so text that the device refuses never stops the
     * storno. The items and payment still go through.
     */
    private fun printStornoDetailTextLines(daisy: DaisyClient, document: FiscalStornoDocument) {
        FiscalReceiptPrinter.wrappedStornoDetailLines(document).forEach { line ->
            runCatching {
                stornoStep("текст cmd 54") { daisy.printFreeText(line, timeoutMs = PRINT_LINE_TIMEOUT_MS) }
            }
        }
    }

    /** cmd 49 Compact S: име + обща сума на реда; при отказ — с име „Суми“. */
    private fun registerStornoLinesCompactS(daisy: DaisyClient, document: FiscalStornoDocument) {
        // Uses the parser's code when it has one. Otherwise it takes the first character of the
        // trimmed group name, or "Б" when that name is blank. For example, an unparsed " В " gives
        // "В".
        val vatCode: (FiscalSaleLine) -> String = { line ->
            FiscalVatGroupParser.fromVatGroupName(line.vatGroup)
                ?: line.vatGroup.trim().take(1).ifBlank { "Б" }
        }
        // Both formats send the line total, unit price times quantity, as an absolute value with
        // two decimals. For example, 2.5 × -3 gives -7.5, which is sent as "7.50". The second
        // format only replaces the item name with "Суми".
        val strategies = listOf<Pair<String, (FiscalSaleLine) -> Unit>>(
            "cmd 49 Compact S (име+сума)" to { line ->
                val total = line.unitPrice.multiply(line.quantity)
                daisy.saleItemStornoCompactS(
                    name = line.name,
                    vatGroup = vatCode(line),
                    totalPrice = formatStornoPrice(total),
                    timeoutMs = PRINT_LINE_TIMEOUT_MS,
                )
            },
            "cmd 49 Compact S (Суми)" to { line ->
                val total = line.unitPrice.multiply(line.quantity)
                daisy.saleItemStornoCompactS(
                    name = "Суми",
                    vatGroup = vatCode(line),
                    totalPrice = formatStornoPrice(total),
                    timeoutMs = PRINT_LINE_TIMEOUT_MS,
                )
            },
        )
        // Reopening runs only before the second strategy. The context hint is appended to the
        // final error if every format is rejected.
        runStornoLineStrategies(
            daisy,
            document,
            strategies,
            reopenBeforeRetry = { reopenStornoReceiptCompactS(daisy, document) },
            contextHint = stornoOpenContextHint(document),
        )
    }

    /** cmd 53 Compact S: плащане по вида на първото плащане. */
    private fun payStornoCompactS(daisy: DaisyClient, document: FiscalStornoDocument) {
        // Only the first step's paidMode is used, and the amount is the full primary payment, not
        // the step amount. This is sent with totalPaymentStornoGroupB, the same call that Group B
        // tries first.
        val primary = document.payments.firstOrNull() ?: error("Липсва плащане.")
        val steps = FiscalReceiptPaymentExecutor.paymentSteps(
            brand = FiscalBrand.DAISY,
            total = primary.amount,
            primaryPayment = primary,
        )
        val first = steps.first()
        runStornoPayStrategies(
            listOf(
                "cmd 53 Compact S \\tP" to {
                    daisy.totalPaymentStornoGroupB(
                        paidMode = first.paidMode,
                        amount = formatStornoPrice(primary.amount),
                        timeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
            ),
        )
    }

    /** Кандидат-дати за Compact S: от оригиналната дата и от датата без суфикс DST. */
    private fun compactSOpenDateCandidates(baseDateTime: String): List<String> {
        // A candidate whose conversion throws is skipped, and duplicates are dropped. If neither
        // form converts, the fallback repeats the conversion, so its exception leaves the method.
        // An input ending in " DST" can give two candidates.
        val base = baseDateTime.trim()
        return buildList {
            runCatching { add(DaisyStornoDateTime.toCompactSOpenDateTime(base)) }
            val withoutDst = base.removeSuffix(" DST").removeSuffix(" dst").trim()
            if (withoutDst != base) runCatching { add(DaisyStornoDateTime.toCompactSOpenDateTime(withoutDst)) }
        }.distinct().ifEmpty {
            listOf(DaisyStornoDateTime.toCompactSOpenDateTime(base))
        }
    }

    /** Compact S причина: E0 / T0 / R0. */
    private fun compactSStornoType(reason: String): String =
        when (reason.trim()) {
            "E", "E0", "0" -> "E0"
            "T", "T0", "2" -> "T0"
            else -> "R0"
        }

    private fun printStornoGroupB(daisy: DaisyClient, document: FiscalStornoDocument) {
        var receiptOpened = false
        try {
            // The date conversion runs before stornoStep but inside the try. If it throws, the
            // catch wraps the error with receiptOpened still false, so nothing is cancelled.
            val openDt = DaisyStornoDateTime.toGroupBOpenDateTime(document.originalDateTime)
            stornoStep("отваряне cmd 46") {
                // The original receipt number is passed unconverted, unlike Compact S.
                // groupBStornoType maps the reason into E, T or R.
                daisy.startStornoReceiptGroupB(
                    operator = document.operatorNumber,
                    password = document.operatorPassword,
                    unp = document.originalUnp,
                    tillNumber = document.tillNumber,
                    stornoType = groupBStornoType(document.stornoReason),
                    docNumber = document.originalReceiptNumber,
                    dateTime = openDt,
                    fmNumber = document.originalFmNumber,
                )
            }
            receiptOpened = true
            daisy.waitReady()
            printStornoDetailTextLines(daisy, document)
            registerStornoLinesGroupB(daisy, document)
            payStornoGroupB(daisy, document)
        } catch (error: Exception) {
            if (receiptOpened) {
                runCatching { daisy.cancelReceipt() }
                runCatching { daisy.waitReady() }
            }
            throw wrapStornoStepError(error, receiptOpened)
        }
    }

    /**
     * Follows the same pattern as the other two families. The open is verified and tried with
     * several date candidates, and every line format after the first reopens the receipt.
     */
    private fun printStornoGroupC(daisy: DaisyClient, document: FiscalStornoDocument) {
        var receiptOpened = false
        try {
            stornoStep("отваряне cmd 43") { openStornoReceiptGroupCVerified(daisy, document) }
            receiptOpened = true
            daisy.waitReady()
            printStornoDetailTextLines(daisy, document)
            registerStornoLinesGroupC(daisy, document)
            payStornoGroupC(daisy, document)
        } catch (error: Exception) {
            if (receiptOpened) {
                runCatching { daisy.cancelReceipt() }
                runCatching { daisy.waitReady() }
            }
            throw wrapStornoStepError(error, receiptOpened)
        }
    }

    private fun openStornoReceiptGroupCVerified(daisy: DaisyClient, document: FiscalStornoDocument) {
        // The candidates are the original date-time text and its variants, not a converted format.
        // The device's raw response is placed in the not-opened message to help diagnosis.
        val dateCandidates = stornoOpenDateCandidates(document.originalDateTime)
        var lastError: Exception? = null
        dateCandidates.forEachIndexed { index, dt ->
            if (index > 0) {
                runCatching { daisy.cancelReceipt() }
                runCatching { daisy.waitReady() }
            }
            runCatching {
                val response = daisy.startStornoReceiptGroupC(
                    operator = document.operatorNumber,
                    password = document.operatorPassword,
                    tillNumber = document.tillNumber,
                    stornoType = groupCStornoType(document.stornoReason),
                    docNumber = document.originalReceiptNumber,
                    dateTime = dt,
                    fmNumber = document.originalFmNumber,
                    unp = document.originalUnp,
                )
                daisy.waitReady()
                if (!daisy.isFiscalReceiptOpenNow()) {
                    throw DaisyFiscalException(
                        "cmd 43: ФУ не отвори сторно бон (дата=$dt, отговор=$response). " +
                            "Проверете № ${document.originalReceiptNumber}, FM ${document.originalFmNumber}, УНП ${document.originalUnp}.",
                    )
                }
            }.onSuccess { return }
                .onFailure { error ->
                    lastError = error as? Exception ?: Exception(error.message)
                    // As in Compact S, only rejection phrases move on to the next candidate. A
                    // receipt that did not open ends the search.
                    if (!isStornoCommandRejected(error)) throw lastError!!
                }
        }
        throw lastError
            ?: DaisyFiscalException(
                "cmd 43: неуспешно отваряне на сторно за ${stornoOpenContextHint(document)}.",
            )
    }

    private fun openStornoReceiptGroupC(daisy: DaisyClient, document: FiscalStornoDocument) {
        openStornoReceiptGroupCVerified(daisy, document)
    }

    /**
     * Cancel, wait, pause 400 ms, then run the full verified date search again before the next
     * line format.
     */
    private fun reopenStornoReceiptGroupC(daisy: DaisyClient, document: FiscalStornoDocument) {
        runCatching { daisy.cancelReceipt() }
        runCatching { daisy.waitReady() }
        Thread.sleep(400)
        openStornoReceiptGroupC(daisy, document)
        daisy.waitReady()
    }

    /** Форматите за артикулите при сторно Group C; при отказ от ФУ се пробва следващият. */
    private fun registerStornoLinesGroupC(daisy: DaisyClient, document: FiscalStornoDocument) {
        // Every strategy below that sends a numeric tax code uses this mapping. The others send
        // the raw vatGroup name.
        val taxCode: (FiscalSaleLine) -> String = { line ->
            FiscalVatGroupParser.toGroupCTaxCode(line.vatGroup)
        }
        // Tried in order until one registers every line. Group C formats use fixed scales, "1.50"
        // and "2.000", while the Daisy body and cmd 52 formats use formatDaisyAmount, where 1.500
        // becomes "1.5". All amounts are sent as absolute values.
        val strategies = listOf<Pair<String, (FiscalSaleLine) -> Unit>>(
            "cmd 49 Group C (ДДС 1-4)" to { line ->
                daisy.saleItemStornoGroupC(
                    name = line.name,
                    vatGroup = taxCode(line),
                    unitPrice = formatStornoPrice(line.unitPrice),
                    quantity = formatStornoQuantity(line.quantity),
                    timeoutMs = PRINT_LINE_TIMEOUT_MS,
                )
            },
            "cmd 49 Daisy тяло (+) буква" to { line ->
                daisy.saleItemStornoGroupC49DaisyBody(
                    name = line.name,
                    vatGroup = line.vatGroup,
                    unitPrice = formatDaisyAmount(line.unitPrice),
                    quantity = formatDaisyAmount(line.quantity),
                    correction = false,
                    timeoutMs = PRINT_LINE_TIMEOUT_MS,
                )
            },
            "cmd 49 Daisy тяло (+) ДДС 1-4" to { line ->
                daisy.saleItemStornoGroupC49DaisyBody(
                    name = line.name,
                    vatGroup = taxCode(line),
                    unitPrice = formatDaisyAmount(line.unitPrice),
                    quantity = formatDaisyAmount(line.quantity),
                    correction = false,
                    timeoutMs = PRINT_LINE_TIMEOUT_MS,
                )
            },
            "cmd 52 Daisy (+)" to { line ->
                daisy.saleItem(
                    name = line.name,
                    vatGroup = line.vatGroup,
                    unitPrice = formatDaisyAmount(line.unitPrice),
                    quantity = formatDaisyAmount(line.quantity),
                    timeoutMs = PRINT_LINE_TIMEOUT_MS,
                )
            },
            "cmd 52 Daisy корекция (-)" to { line ->
                daisy.saleItemCorrection(
                    name = line.name,
                    vatGroup = line.vatGroup,
                    unitPrice = formatDaisyAmount(line.unitPrice),
                    quantity = formatDaisyAmount(line.quantity),
                    timeoutMs = PRINT_LINE_TIMEOUT_MS,
                )
            },
            "cmd 49 compact (ДДС 1-4)" to { line ->
                daisy.saleItemStornoGroupCCompact(
                    name = line.name,
                    vatGroup = taxCode(line),
                    fifthField = formatStornoPrice(line.unitPrice),
                    sixthField = formatStornoQuantity(line.quantity),
                    timeoutMs = PRINT_LINE_TIMEOUT_MS,
                )
            },
        )
        runStornoLineStrategies(
            daisy,
            document,
            strategies,
            reopenBeforeRetry = { reopenStornoReceiptGroupC(daisy, document) },
            contextHint = stornoOpenContextHint(document),
        )
    }

    /**
     * Embedded in the final error of the line strategies and in the generic open failure, so an
     * operator can check the original receipt's data.
     */
    private fun stornoOpenContextHint(document: FiscalStornoDocument): String =
        "унп=${document.originalUnp} бележка=${document.originalReceiptNumber} fm=${document.originalFmNumber} dt=${document.originalDateTime}"

    /** Група C: пробва оригиналната дата, после без DST, и двете с :00 вместо секундите. */
    private fun stornoOpenDateCandidates(baseDateTime: String): List<String> {
        // An input ending "14:05:37 DST" gives four candidates in order: the original, the
        // original without " DST", and each of those with seconds set to :00. If the seconds are
        // already 00, or there is no DST suffix, the duplicates are removed by distinct.
        val base = baseDateTime.trim()
        return buildList {
            add(base)
            val withoutDst = base.removeSuffix(" DST").removeSuffix(" dst").trim()
            if (withoutDst != base) add(withoutDst)
            // With no suffix, base and withoutDst are equal, so the same rewritten form is added
            // twice and then dropped by distinct. The regex rewrites every hh:mm:ss occurrence in
            // the text.
            listOf(base, withoutDst).forEach { dt ->
                add(Regex("""(\d{2}:\d{2}):\d{2}""").replace(dt, "$1:00"))
            }
        }.distinct()
    }

    /**
     * No reopen callback is passed, so a later strategy runs on the same open receipt after an
     * earlier one was rejected. The final error also has no context hint.
     */
    private fun registerStornoLinesGroupB(daisy: DaisyClient, document: FiscalStornoDocument) {
        val strategies = listOf<Pair<String, (FiscalSaleLine) -> Unit>>(
            "cmd 49 Group B" to { line ->
                daisy.saleItemStornoGroupB(
                    name = line.name,
                    vatGroup = line.vatGroup,
                    unitPrice = formatStornoPrice(line.unitPrice),
                    quantity = formatStornoQuantity(line.quantity),
                    timeoutMs = PRINT_LINE_TIMEOUT_MS,
                )
            },
            "cmd 52 Group B" to { line ->
                daisy.saleItemStornoGroupB52(
                    name = line.name,
                    vatGroup = line.vatGroup,
                    unitPrice = formatStornoPrice(line.unitPrice),
                    quantity = formatStornoQuantity(line.quantity),
                    timeoutMs = PRINT_LINE_TIMEOUT_MS,
                )
            },
            "cmd 52 Daisy (+)" to { line ->
                daisy.saleItem(
                    name = line.name,
                    vatGroup = line.vatGroup,
                    unitPrice = formatStornoPrice(line.unitPrice),
                    quantity = formatStornoQuantity(line.quantity),
                    timeoutMs = PRINT_LINE_TIMEOUT_MS,
                )
            },
        )
        runStornoLineStrategies(daisy, document, strategies)
    }

    /**
     * Each strategy has to register every document line. A rejection on any line moves on to the
     * next strategy. Any other error is rethrown as it is, already wrapped by stornoStep. If all
     * strategies are rejected, the thrown message lists every attempt.
     */
    private fun runStornoLineStrategies(
        daisy: DaisyClient,
        document: FiscalStornoDocument,
        strategies: List<Pair<String, (FiscalSaleLine) -> Unit>>,
        reopenBeforeRetry: (() -> Unit)? = null,
        contextHint: String = "",
    ) {
        val labels = mutableListOf<String>()
        var lastError: Exception? = null
        for ((index, strategy) in strategies.withIndex()) {
            val (label, registerLine) = strategy
            // The first strategy uses the receipt the caller opened. Later ones reopen first, when
            // a callback was given.
            if (index > 0) reopenBeforeRetry?.invoke()
            val result = runCatching {
                document.lines.forEach { line ->
                    stornoStep("артикул $label") { registerLine(line) }
                }
            }
            result.onSuccess { return }
                .onFailure { err ->
                    lastError = err as? Exception ?: Exception(err.message, err)
                    // Keeps only the first line of each failure message. A sample entry reads "cmd
                    // 49 Group B: " followed by the trimmed first line of the message.
                    labels.add("$label: ${err.message?.lineSequence()?.firstOrNull()?.trim().orEmpty()}")
                    if (!isStornoCommandRejected(err)) throw err
                }
        }
        throw DaisyFiscalException(
            "Сторно (артикули): опити: ${labels.joinToString("; ")}" +
                contextHint.takeIf { it.isNotBlank() }?.let { " [$it]" }.orEmpty(),
            lastError,
        )
    }

    /** cmd 53 при сторно Group C: първо вид плащане по Group C, после Daisy \tP. */
    private fun payStornoGroupC(daisy: DaisyClient, document: FiscalStornoDocument) {
        // The amount is the primary payment as an absolute value with two decimals, for example
        // -12.5 gives "12.50". The Group C format uses the resolver's mode for the payment kind,
        // while the fallback uses the first payment step's mode.
        val primary = document.payments.firstOrNull() ?: error("Липсва плащане.")
        val amount = formatStornoPrice(primary.amount)
        val paidMode = FiscalReceiptPaymentExecutor.paymentSteps(
            brand = FiscalBrand.DAISY,
            total = primary.amount,
            primaryPayment = primary,
        ).first().paidMode
        runStornoPayStrategies(
            listOf(
                "cmd 53 Group C (0=брой)" to {
                    daisy.totalPaymentGroupC(
                        paidMode = FiscalPaymentKindResolver.datecsPaidMode(primary.kind),
                        amount = amount,
                        timeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
                "cmd 53 Daisy \\tP" to {
                    daisy.totalPaymentStornoGroupB(
                        paidMode = paidMode,
                        amount = amount,
                        timeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
            ),
        )
    }

    /**
     * Tries the same two payment formats as Group C, in reverse order, with the same amount.
     */
    private fun payStornoGroupB(daisy: DaisyClient, document: FiscalStornoDocument) {
        val primary = document.payments.firstOrNull() ?: error("Липсва плащане.")
        val steps = FiscalReceiptPaymentExecutor.paymentSteps(
            brand = FiscalBrand.DAISY,
            total = primary.amount,
            primaryPayment = primary,
        )
        val first = steps.first()
        runStornoPayStrategies(
            listOf(
                "cmd 53 Daisy \\tP" to {
                    daisy.totalPaymentStornoGroupB(
                        paidMode = first.paidMode,
                        amount = formatStornoPrice(primary.amount),
                        timeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
                "cmd 53 Group C" to {
                    daisy.totalPaymentGroupC(
                        paidMode = FiscalPaymentKindResolver.datecsPaidMode(primary.kind),
                        amount = formatStornoPrice(primary.amount),
                        timeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
            ),
        )
    }

    /**
     * The first format the device accepts ends the method. A non-rejection error is rethrown at
     * once. With an empty list, the generic rejection message is thrown.
     */
    private fun runStornoPayStrategies(payStrategies: List<Pair<String, () -> Unit>>) {
        var lastError: Exception? = null
        for ((label, pay) in payStrategies) {
            runCatching { stornoStep("плащане $label", pay) }
                .onSuccess { return }
                .onFailure { err ->
                    lastError = err as? Exception ?: Exception(err.message, err)
                    if (!isStornoCommandRejected(err)) throw err
                }
        }
        throw lastError ?: DaisyFiscalException("Сторно (плащане): ФУ отхвърли всички формати.")
    }

    /**
     * Closes the open storno receipt. uniqueSaleNumber is the original sale's UNP, and
     * receiptDateTime is the host clock at completion.
     */
    private fun buildStornoPrintResult(daisy: DaisyClient, document: FiscalStornoDocument): FiscalPrintResult {
        val endSum = daisy.endFiscalReceipt()
        // The storno is closed by then, so a failed read leaves the number unknown and is not retried.
        val lastInvoice = runCatching {
            daisy.waitReady()
            daisy.readLastIssuedDocumentNumber()
        }.getOrNull()
        return FiscalPrintResult(
            receiptNumber = endSum?.first?.toString(),
            receiptSum = endSum?.second?.toString(),
            invoiceNumber = lastInvoice?.toString(),
            uniqueSaleNumber = document.originalUnp,
            fiscalMemorySerialNumber = deviceInfo?.fiscalMemoryNumber,
            receiptDateTime = LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
            ),
            statusMessage = "Сторно фискален бон: OK",
        )
    }

    /** Група B: вид сторно E / T / R. */
    private fun groupBStornoType(reason: String): String =
        when (reason.trim()) {
            "0" -> "E"
            "2" -> "T"
            "E", "R", "T" -> reason.trim()
            else -> "R"
        }

    /** Група C: вид сторно 0 / 1 / 2 (E → 0, T → 2, иначе 1). */
    private fun groupCStornoType(reason: String): String =
        when (reason.trim()) {
            "0", "1", "2" -> reason
            "E" -> "0"
            "T" -> "2"
            else -> "1"
        }

    /**
     * Wraps every error in a DaisyFiscalException whose message begins "Сторно (label): " and
     * keeps the original as cause. Nested steps stack these prefixes. Because the inner text is
     * kept, the rejection and transport checks still match it.
     */
    private inline fun stornoStep(label: String, block: () -> Unit) {
        try {
            block()
        } catch (error: DaisyFiscalException) {
            throw DaisyFiscalException("Сторно ($label): ${error.message}", error)
        } catch (error: Exception) {
            throw DaisyFiscalException("Сторно ($label): ${error.message ?: "грешка"}", error)
        }
    }

    /**
     * Joins the non-blank messages of the whole cause chain, lowercases them with Locale.US and
     * looks for any rejection phrase. For example, "Сторно (артикул X): Забранена команда" matches
     * "забранена команда".
     */
    private fun isStornoCommandRejected(error: Throwable): Boolean {
        val message = generateSequence(error) { it.cause }
            .mapNotNull { it.message?.trim()?.takeIf { m -> m.isNotEmpty() } }
            .joinToString(" ")
            .lowercase(Locale.US)
        return STORNO_REJECTED_PHRASES.any { message.contains(it) }
    }

    /**
     * Follows the same wrapping rules as the catch in printFiscalReceiptOnce, with a
     * storno-specific default message when the error has none.
     */
    private fun wrapStornoStepError(error: Exception, receiptOpened: Boolean): Exception =
        when {
            error is DaisyFiscalException && receiptOpened ->
                DaisyFiscalException("${error.message} Отвореният бон е анулиран.", error)
            error is DaisyFiscalException -> error
            else -> {
                val base = error.message ?: "Грешка при сторно."
                DaisyFiscalException(
                    if (receiptOpened) "$base Отвореният бон е анулиран." else base,
                    error,
                )
            }
        }

    /**
     * Always fails with UnsupportedOperationException. It still runs through io, so it waits for
     * the mutex but never touches the device.
     */
    override suspend fun printCreditNote(document: FiscalCreditDocument): Result<FiscalPrintResult> = io {
        Result.failure(
            UnsupportedOperationException("Кредитно известие (Daisy): предстои."),
        )
    }

    /**
     * Connects on demand and runs one command with no retry. A transport failure drops the
     * session, so the next call reconnects. The Result carries the raw exception, not one from
     * wrapPrintError.
     */
    private suspend fun runCmd(block: () -> Unit): Result<Unit> = io {
        runCatching {
            ensureConnected()
            block()
        }.onFailure {
            if (isTransportFailure(it)) disconnectInternal()
        }
    }

    /**
     * Walks the cause chain. An IOException anywhere, or a message containing any listed phrase
     * ignoring case, counts as a transport failure. A DaisyFiscalException wrapping an IOException
     * counts, and so does any message that only mentions "Bluetooth", including the hint text from
     * wrapPrintError.
     */
    private fun isTransportFailure(error: Throwable?): Boolean {
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is IOException) return true
            val message = cause.message.orEmpty()
            if (
                listOf(
                    "Broken pipe",
                    "Connection reset",
                    "Bluetooth stream closed",
                    "прекъсна",
                    "Bluetooth",
                    "read timeout",
                    "stream closed",
                    "read failed",
                ).any { message.contains(it, ignoreCase = true) }
            ) {
                return true
            }
            cause = cause.cause
        }
        return false
    }

    /**
     * Does nothing when a session exists. Otherwise it rebuilds the transport and handshake from
     * the stored config, and fails when connect has never been called. connected becomes true only
     * if openSession returns.
     */
    private fun ensureConnected() {
        if (connected && client != null) return
        val cfg = config ?: error("Няма конфигурирано фискално устройство.")
        config = cfg
        val tr = FiscalTransportFactory.create(cfg)
        val daisy = DaisyClient(tr)
        deviceInfo = daisy.openSession()
        transport = tr
        client = daisy
        connected = true
    }

    /**
     * Switches to the IO dispatcher before locking. The non-suspending block runs whole under the
     * lock, including any Thread.sleep calls inside it.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock { block() }
    }

    private fun openSaleReceipt(
        daisy: DaisyClient,
        operator: String,
        password: String,
        tillNumber: String,
        uniqueSaleNumber: String? = null,
    ) {
        daisy.startFiscalReceipt(
            operator = operator,
            password = password,
            tillNumber = tillNumber,
            uniqueSaleNumber = uniqueSaleNumber,
        )
    }

    /**
     * Преди фискална фактура: проверява дали следващият номер фактура във ФУ съвпада с подадения
     * и при нужда задава интервала на фактурите.
     */
    private fun prepareFiscalInvoiceNumber(daisy: DaisyClient, invoiceNumber: String?) {
        // A null or blank number skips the check entirely. If the device's next number equals the
        // target, nothing changes. If the device is ahead, the method fails, because numbers are
        // never moved back. If it is behind, the interval is rewritten and read back. With the
        // device at 95 and target 100, the re-read has to show 100.
        val targetStr = invoiceNumber?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val target = FiscalInvoiceNumberParser.parse(targetStr)
        val targetLabel = FiscalInvoiceNumberParser.display(targetStr)
        val interval = daisy.readInvoiceInterval()
        if (interval.current == target) return
        if (interval.current > target) {
            throw DaisyFiscalException(
                "ФУ очаква фактура № ${interval.current}, системата издаде № $targetLabel. " +
                    "Синхронизирайте номерацията на фактурите във фискалното устройство.",
            )
        }
        val effectiveInterval =
            if (interval.start == 0L && interval.end == 0L) {
                FiscalInvoiceInterval(current = interval.current, start = 0L, end = 0L)
            } else {
                interval
            }
        // prepareInterval decides which start and end to write. This callback is the only place
        // the device interval is changed.
        FiscalInvoiceIntervalSync.prepareInterval(effectiveInterval, targetStr) { start, end ->
            daisy.setInvoiceInterval(start, end)
        }
        // A short pause lets the device apply the new interval before it is read back for
        // verification.
        Thread.sleep(INVOICE_INTERVAL_SETTLE_MS)
        val verified = daisy.readInvoiceInterval()
        if (verified.current != target) {
            throw DaisyFiscalException(
                "ФУ не прие фактура № $targetLabel (следващ № ${verified.current}). " +
                    "Задайте номерацията на фактурите във ФУ да съвпада с ERP.",
            )
        }
    }

    companion object {
        /**
         * Per-command device timeouts in milliseconds: 30 s for plain receipts and 120 s for
         * invoices, storno lines and non-fiscal lines.
         */
        private const val DEFAULT_LINE_TIMEOUT_MS = 30_000
        private const val PRINT_LINE_TIMEOUT_MS = 120_000
        private const val INVOICE_INTERVAL_SETTLE_MS = 250L
        private const val FREE_TEXT_PACE_MS = 120L
        /**
         * Compared against lowercased text, so every entry has to stay lowercase or it will never
         * match.
         */
        private val STORNO_REJECTED_PHRASES = listOf(
            "забранена команда",
            "непозната команда",
            "непозволена команда",
            "command is not permitted",
            "commandnotpermitted",
        )
        /**
         * DATE_FORMAT and TIME_FORMAT are used together in syncDateTime, and PERIOD_DATE for
         * report bounds. Locale.US keeps the digits ASCII.
         */
        private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yy", Locale.US)
        private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US)
        private val PERIOD_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("ddMMyy", Locale.US)

        private fun formatPeriodDate(date: LocalDate): String = date.format(PERIOD_DATE)

        /**
         * Keeps the sign and removes trailing zeros. toPlainString avoids exponent form, so 100 is
         * sent as "100", not "1E+2", and 2.50 is sent as "2.5".
         */
        private fun formatAmount(amount: BigDecimal): String =
            amount.stripTrailingZeros().toPlainString()

        /**
         * Like formatAmount but without the sign, so -3.50 becomes "3.5".
         */
        private fun formatDaisyAmount(amount: BigDecimal): String =
            amount.abs().stripTrailingZeros().toPlainString()

        /**
         * Absolute value, rounded half-up to two decimals: -7.5 becomes "7.50" and 1.005 becomes
         * "1.01".
         */
        private fun formatStornoPrice(amount: BigDecimal): String =
            amount.abs().setScale(2, RoundingMode.HALF_UP).toPlainString()

        /**
         * Absolute value, rounded half-up to three decimals: 2 becomes "2.000" and 0.0005 becomes
         * "0.001".
         */
        private fun formatStornoQuantity(quantity: BigDecimal): String =
            quantity.abs().setScale(3, RoundingMode.HALF_UP).toPlainString()

        /**
         * Adds a minus only when the formatted text has none. Zero becomes "-0".
         */
        private fun formatCashOut(amount: BigDecimal): String {
            val text = formatAmount(amount)
            return if (text.startsWith("-")) text else "-$text"
        }
    }
}
