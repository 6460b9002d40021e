/*
 * Maps a storno of a sale-document debt to a print scenario, then to the print choices on offer.
 * resolveScenario picks the base scenario from the documents on the linked sale. effectiveScenario
 * drops either fiscal scenario to complaint-protocol-only when almost nothing was paid.
 * requiresFiscalDevice and availablePrintChoices both apply that downgrade before they decide.
 * Choices are filtered by whether the fiscal and thermal channels for the storno-credit print key
 * can be used, so the result can be empty. The object holds no state, and each call reads the
 * Context it is given.
 */
package com.lanlavo.fastsale.util

import android.content.Context
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/**
 * Логика за печатните опции след Сторно на задължение по документ продажба.
 */
object StornoPostSettlementPrint {

    /**
     * Checks run in order and the first match wins. Without a linked sale the result is the
     * protocol whatever the flags say. Invoice plus fiscal bon gives the fiscal-with-credit-note
     * case. For example, invoice=true and bon=false yields CREDIT_NOTE_THERMAL, and both false
     * falls through to the protocol again.
     */
    fun resolveScenario(
        hasLinkedSale: Boolean,
        sourceSaleHasInvoice: Boolean,
        sourceSaleHasFiscalBon: Boolean
    ): StornoPostSettlementScenario {
        if (!hasLinkedSale) {
            return StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY
        }
        if (sourceSaleHasInvoice && sourceSaleHasFiscalBon) {
            return StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE
        }
        if (sourceSaleHasInvoice) {
            return StornoPostSettlementScenario.CREDIT_NOTE_THERMAL
        }
        if (sourceSaleHasFiscalBon) {
            return StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT
        }
        return StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY
    }

    /** При платено ≈ 0 не остава опция „Сторно фискален бон“ — само протокол. */
    fun effectiveScenario(
        base: StornoPostSettlementScenario,
        settlementPaid: Double
    ): StornoPostSettlementScenario {
        return when (base) {
            StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT,
            StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE -> {
                // The 0.0001 tolerance treats tiny floating-point remainders as unpaid. A paid
                // amount of 0.00005 turns either fiscal scenario into COMPLAINT_PROTOCOL_ONLY,
                // while 0.01 keeps the base.
                if (settlementPaid <= 0.0001) StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY else base
            }
            else -> base
        }
    }

    /** Налага се при сторно на платено задължение срещу операция с фискален бон. */
    fun requiresFiscalDevice(
        scenario: StornoPostSettlementScenario,
        settlementPaid: Double
    ): Boolean {
        val eff = effectiveScenario(scenario, settlementPaid)
        return when (eff) {
            StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT,
            StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE -> true
            else -> false
        }
    }

    fun fiscalRequiredBlockedMessage(): String =
        "За тази операция е нужно издаване на Сторно фискален бон от фискално устройство."

    /**
     * True when PrintChannelResolver accepts thermal printing for the storno-credit key, or
     * otherwise when OrdersViewModel reports that document printing is configured.
     */
    fun canPrintThermal(ctx: Context): Boolean =
        PrintChannelResolver.canPrintThermal(ctx, "print_on_save_storno_credit") ||
            OrdersViewModel.isDocumentPrintConfigured(ctx)

    fun canPrintFiscal(ctx: Context, paymentMethod: Int, paymentTypeName: String?): Boolean =
        PrintChannelResolver.canPrintFiscal(ctx, "print_on_save_storno_credit", paymentMethod, paymentTypeName)

    fun isComplaintOnly(scenario: StornoPostSettlementScenario): Boolean =
        scenario == StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY

    fun availablePrintChoices(
        ctx: Context,
        scenario: StornoPostSettlementScenario,
        settlementPaid: Double,
        paymentMethod: Int,
        paymentTypeName: String?
    ): List<StornoSettlementPrintChoice> {
        // Both channels are checked once up front. The when below covers all four scenarios, and
        // the list keeps the order in which choices are added. For STORNO_FISCAL_WITH_CREDIT_NOTE
        // with both channels the result is FISCAL_STORNO_AND_CREDIT_NOTE_FU,
        // FISCAL_STORNO_FU_THERMAL_CREDIT_NOTE, COMPLAINT_PROTOCOL_THERMAL. With fiscal only, the
        // result is just the first of these, and with neither channel it is an empty list.
        val eff = effectiveScenario(scenario, settlementPaid)
        val fiscalAvailable = canPrintFiscal(ctx, paymentMethod, paymentTypeName)
        val thermalAvailable = canPrintThermal(ctx)
        val list = mutableListOf<StornoSettlementPrintChoice>()
        when (eff) {
            StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT -> {
                if (fiscalAvailable) {
                    list.add(StornoSettlementPrintChoice.FISCAL_STORNO_ONLY)
                }
                if (thermalAvailable) {
                    list.add(StornoSettlementPrintChoice.COMPLAINT_PROTOCOL_THERMAL)
                }
            }
            StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE -> {
                if (fiscalAvailable) {
                    list.add(StornoSettlementPrintChoice.FISCAL_STORNO_AND_CREDIT_NOTE_FU)
                    // The mixed option needs both the fiscal and the thermal channel, so it is
                    // nested inside the fiscal check.
                    if (thermalAvailable) {
                        list.add(StornoSettlementPrintChoice.FISCAL_STORNO_FU_THERMAL_CREDIT_NOTE)
                    }
                }
                if (thermalAvailable) {
                    list.add(StornoSettlementPrintChoice.COMPLAINT_PROTOCOL_THERMAL)
                }
            }
            StornoPostSettlementScenario.CREDIT_NOTE_THERMAL ->
                if (thermalAvailable) {
                    list.add(StornoSettlementPrintChoice.THERMAL_CREDIT_NOTE_ONLY)
                }
            StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY ->
                if (thermalAvailable) {
                    list.add(StornoSettlementPrintChoice.COMPLAINT_PROTOCOL_THERMAL)
                }
        }
        return list
    }

    /**
     * Looks only at the scenario given, with no paid-amount downgrade, and is true just for the
     * two fiscal scenarios.
     */
    fun defersPrintUntilUserChoice(scenario: StornoPostSettlementScenario): Boolean =
        scenario == StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE ||
            scenario == StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT

    /** Опции за печат при сторно на открито задължение: фискален бон и/или разходен касов ордер. */
    fun openStornoDebtSettlementPrintChoices(
        ctx: Context,
        paymentMethod: Int,
        paymentTypeName: String?
    ): List<StornoSettlementPrintChoice> {
        // Applies to an open debt rather than a sale document, so no scenario is used. The fiscal
        // storno comes first, then the expense cash order, each only if its channel can be used.
        // With both channels unavailable the list is empty.
        val list = mutableListOf<StornoSettlementPrintChoice>()
        if (canPrintFiscal(ctx, paymentMethod, paymentTypeName)) {
            list.add(StornoSettlementPrintChoice.FISCAL_STORNO_ONLY)
        }
        if (canPrintThermal(ctx)) {
            list.add(StornoSettlementPrintChoice.EXPENSE_CASH_ORDER_THERMAL)
        }
        return list
    }
}
