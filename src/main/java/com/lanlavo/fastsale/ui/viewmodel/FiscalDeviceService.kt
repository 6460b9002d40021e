package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.fiscal.FiscalDeviceDriver
import com.lanlavo.fiscal.FiscalDeviceStatus
import com.lanlavo.fiscal.FiscalPrintColumnsPolicy

/** Връзката с настроеното фискално устройство: драйверът по марка и текущата сесия. */
class FiscalDeviceService {
    private var driver: FiscalDeviceDriver? = null
    private var config: FiscalDeviceConfig? = null

    /** Свързва устройството; отворена сесия със същата настройка се ползва отново. */
    suspend fun bindConfig(config: FiscalDeviceConfig): FiscalDeviceDriver {
        val d = driver?.takeIf { it.brand == config.brand }
            ?: FiscalDeviceDriver.forBrand(config.brand)
            ?: throw IllegalStateException("Няма драйвер за ${config.brand.displayName}.")
        driver = d
        this.config = config
        d.connect(config).getOrThrow()
        return d
    }

    /** Затваря сесията и свързва наново (FastBridge). */
    suspend fun rebindConfig(config: FiscalDeviceConfig): FiscalDeviceDriver {
        disconnect()
        return bindConfig(config)
    }

    suspend fun status(): FiscalDeviceStatus =
        driver?.getStatus() ?: FiscalDeviceStatus(connected = false, message = "Не е свързано.")

    /** Номер на фискалната памет и сериен номер на устройството. */
    suspend fun queryDeviceIdentifiers(): Result<Pair<String?, String?>> = runCatching {
        val st = status()
        check(st.connected) { st.message ?: "Не е свързано." }
        st.fiscalMemoryId to (st.serialNumber ?: driver?.deviceSerialNumber())
    }

    /** Брой символи на ред според ширината на хартията. */
    fun devicePrintColumns(): Int? = config?.let { FiscalPrintColumnsPolicy.columnsForPaperWidth(it.paperWidthMm) }

    suspend fun disconnect() {
        driver?.disconnect()
    }
}
