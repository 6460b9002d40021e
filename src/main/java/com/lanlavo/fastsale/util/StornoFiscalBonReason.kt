package com.lanlavo.fastsale.util

/** Причина за сторно; [code] е видът сторно, който се праща към ФУ. */
enum class StornoFiscalBonReason(val label: String, val code: String) {
    OPERATOR_ERROR("Операторска грешка", "E"),
    RETURN("Връщане / рекламация", "R"),
    TAX_BASE_REDUCTION("Намаляване на данъчната основа", "T"),
}
