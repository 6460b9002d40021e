/*
 * Lists the print options after a debt storno, each carrying a label and a description text, and
 * tells which of them involve a fiscal storno receipt.
 */
package com.lanlavo.fastsale.util

/** Опции за печат след Сторно на задължение по документ продажба (избор на момента). */
enum class StornoSettlementPrintChoice(
    val label: String,
    val description: String
) {
    FISCAL_STORNO_AND_CREDIT_NOTE_FU(
        "Сторно фискален бон + Кредитно известие",
        "И двата документа от фискалното устройство"
    ),
    /**
     * Shares its label with the entry above, so only the description tells them apart; here the
     * credit note goes to the non-fiscal printer.
     */
    FISCAL_STORNO_FU_THERMAL_CREDIT_NOTE(
        "Сторно фискален бон + Кредитно известие",
        "Сторно от ФУ, кредитно известие от нефискален принтер"
    ),
    COMPLAINT_PROTOCOL_THERMAL(
        "Протокол за рекламация",
        "Печат от нефискален принтер"
    ),
    FISCAL_STORNO_ONLY(
        "Сторно фискален бон",
        "Подробен печат от фискално устройство"
    ),
    EXPENSE_CASH_ORDER_THERMAL(
        "Разходен касов ордер",
        "Печат от нефискален принтер"
    ),
    THERMAL_CREDIT_NOTE_ONLY(
        "Кредитно известие",
        "Печат от нефискален принтер"
    );

    /**
     * True for exactly the three FISCAL_STORNO options, and printsFiscalStorno returns the same
     * value.
     */
    fun requiresStornoFiscalForm(): Boolean =
        when (this) {
            FISCAL_STORNO_AND_CREDIT_NOTE_FU,
            FISCAL_STORNO_FU_THERMAL_CREDIT_NOTE,
            FISCAL_STORNO_ONLY -> true
            else -> false
        }

    fun printsFiscalStorno(): Boolean = requiresStornoFiscalForm()
}
