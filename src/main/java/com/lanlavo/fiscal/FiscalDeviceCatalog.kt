/*
 * Holds a fixed list of fiscal device models, each tied to one brand, and looks them up by brand
 * or by id. FiscalDeviceConfig.model uses the id lookup and also checks the brand, and
 * FiscalPrintColumnsPolicy reads widePaper from these models.
 */
package com.lanlavo.fiscal

/** Модел фискално устройство; [widePaper] — поддържа лента 79 mm. */
data class FiscalDeviceModel(
    val id: String,
    val brand: FiscalBrand,
    val displayName: String,
    val widePaper: Boolean = false,
)

object FiscalDeviceCatalog {

    /**
     * Ids must stay unique because modelById returns the first match. Only FX 1300 and FP-700X set
     * widePaper, so Daisy and Datecs are the only brands offered the 79 mm setting.
     */
    private val models = listOf(
        FiscalDeviceModel("daisy_compact_s", FiscalBrand.DAISY, "Daisy Compact S"),
        FiscalDeviceModel("daisy_compact_m", FiscalBrand.DAISY, "Daisy Compact M"),
        FiscalDeviceModel("daisy_perfect_m", FiscalBrand.DAISY, "Daisy Perfect M"),
        FiscalDeviceModel("daisy_fx1300", FiscalBrand.DAISY, "Daisy FX 1300", widePaper = true),
        FiscalDeviceModel("datecs_dp25x", FiscalBrand.DATECS, "Datecs DP-25X"),
        FiscalDeviceModel("datecs_fp700x", FiscalBrand.DATECS, "Datecs FP-700X", widePaper = true),
        FiscalDeviceModel("eltrade_a3kl", FiscalBrand.ELTRADE, "Eltrade A3 KL"),
        FiscalDeviceModel("tremol_m20", FiscalBrand.TREMOL, "Tremol M20"),
    )

    fun allBrands(): List<FiscalBrand> = FiscalBrand.entries

    fun modelsForBrand(brand: FiscalBrand): List<FiscalDeviceModel> = models.filter { it.brand == brand }

    /**
     * Returns null for an unknown id.
     */
    fun modelById(modelId: String): FiscalDeviceModel? = models.firstOrNull { it.id == modelId }
}
