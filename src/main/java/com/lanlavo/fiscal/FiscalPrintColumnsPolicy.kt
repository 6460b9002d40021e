package com.lanlavo.fiscal

/** Ширина на хартията и знаци на ред за текста, който приложението праща към ФУ. */
object FiscalPrintColumnsPolicy {
    const val COLUMNS_56_MM = 32
    const val COLUMNS_79_MM = 48

    /** The paper width is offered only for brands that have a model with 79 mm paper. */
    fun supportsPaperWidthSetting(brand: FiscalBrand): Boolean =
        FiscalDeviceCatalog.modelsForBrand(brand).any { it.widePaper }

    fun supportsWidePaper(modelId: String): Boolean =
        FiscalDeviceCatalog.modelById(modelId)?.widePaper == true

    fun columnsForPaperWidth(paperWidthMm: Int): Int =
        if (paperWidthMm == 79) COLUMNS_79_MM else COLUMNS_56_MM

    fun columnsHintForModel(modelId: String): String =
        if (supportsWidePaper(modelId)) {
            "56 mm: ${columnsForPaperWidth(56)} знака на ред; 79 mm: ${columnsForPaperWidth(79)} знака на ред."
        } else {
            "56 mm: ${columnsForPaperWidth(56)} знака на ред."
        }
}
