/*
 * Persists a single fiscal device configuration as JSON in the app user preferences. Reads and
 * writes pass through the private StoredFiscalDeviceConfig, which holds the brand and
 * communication type as strings and limits the paper width. Both load and save run the config
 * through FiscalBridgeDefaults.normalizeConfig. load returns null on a missing, blank, malformed
 * or unknown-brand value, and isConfigured is built on load, so it is false in all those cases.
 */
package com.lanlavo.fastsale.util

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalBridgeDefaults
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig

object FiscalDevicePreferences {

    const val PREF_FISCAL_DEVICE_JSON = "fiscal_device_config_json"

    private val gson = Gson()

    fun load(context: Context): FiscalDeviceConfig? {
        val raw = AppUserPreferences.prefs(context)
            .getString(PREF_FISCAL_DEVICE_JSON, null)
            ?.trim()
            .orEmpty()
        if (raw.isEmpty()) return null
        // Any exception from parsing, conversion or normalizing is caught, so a corrupt stored
        // value reads as no config rather than failing.
        return runCatching {
            gson.fromJson(raw, StoredFiscalDeviceConfig::class.java)
                ?.toConfig()
                ?.let(FiscalBridgeDefaults::normalizeConfig)
        }.getOrNull()
    }

    fun save(context: Context, config: FiscalDeviceConfig?) {
        if (config == null) {
            // A null config deletes the stored value, and commit = true writes it synchronously
            // before returning.
            AppUserPreferences.prefs(context).edit(commit = true) { remove(PREF_FISCAL_DEVICE_JSON) }
            return
        }
        // The config is normalized before storing, so the saved JSON already holds the normalized
        // form.
        val normalized = FiscalBridgeDefaults.normalizeConfig(config)
        AppUserPreferences.putString(
            context,
            PREF_FISCAL_DEVICE_JSON,
            gson.toJson(StoredFiscalDeviceConfig.from(normalized)),
        )
    }

    fun isConfigured(context: Context): Boolean = load(context)?.isConfigured == true

    /**
     * Defines the JSON shape, with field names fixed by SerializedName so that renaming the Kotlin
     * properties doesn't change the stored keys.
     */
    private data class StoredFiscalDeviceConfig(
        @SerializedName("brand") val brand: String,
        @SerializedName("model_id") val modelId: String,
        @SerializedName("communication_type") val communicationType: String,
        @SerializedName("address") val address: String,
        @SerializedName("display_name") val displayName: String = "",
        @SerializedName("operator_number") val operatorNumber: String = "1",
        @SerializedName("operator_password") val operatorPassword: String = "0000",
        @SerializedName("paper_width_mm") val paperWidthMm: Int = 56,
        @SerializedName("bridge_host") val bridgeHost: String = "",
        @SerializedName("bridge_com_port") val bridgeComPort: String = "",
        @SerializedName("bridge_baud_rate") val bridgeBaudRate: Int = 115_200,
    ) {
        fun toConfig(): FiscalDeviceConfig? {
            // The brand must match an enum name exactly. An unknown or differently cased name
            // returns null, which load passes on as no config.
            val resolvedBrand = FiscalBrand.entries.firstOrNull { it.name == brand } ?: return null
            // Paper width keeps only 79, and any other stored value, such as 80 or 0, becomes 56.
            return FiscalDeviceConfig(
                brand = resolvedBrand,
                modelId = modelId,
                communicationType = FiscalCommunicationType.fromPref(communicationType),
                address = address,
                displayName = displayName,
                operatorNumber = operatorNumber,
                operatorPassword = operatorPassword,
                paperWidthMm = if (paperWidthMm == 79) 79 else 56,
                bridgeHost = bridgeHost,
                bridgeComPort = bridgeComPort,
                bridgeBaudRate = bridgeBaudRate,
            )
        }

        companion object {
            /**
             * Builds the stored form with the brand as its enum name and the communication type as
             * prefValue, which toConfig reads back with fromPref. It applies the same 79-or-56
             * width rule, so a width that is saved and loaded again is unchanged.
             */
            fun from(config: FiscalDeviceConfig): StoredFiscalDeviceConfig =
                StoredFiscalDeviceConfig(
                    brand = config.brand.name,
                    modelId = config.modelId,
                    communicationType = config.communicationType.prefValue,
                    address = config.address,
                    displayName = config.displayName,
                    operatorNumber = config.operatorNumber,
                    operatorPassword = config.operatorPassword,
                    paperWidthMm = if (config.paperWidthMm == 79) 79 else 56,
                    bridgeHost = config.bridgeHost,
                    bridgeComPort = config.bridgeComPort,
                    bridgeBaudRate = config.bridgeBaudRate,
                )
        }
    }
}
