package com.lanlavo.fastsale.offline

import com.lanlavo.fastsale.update.ManagerAppVersionProbe

/** Резултат от синхронизация за екрана: съобщение и, ако има, задължително обновяване. */
data class OfflineSyncOutcome(
    val message: String,
    val appUpdateRequired: ManagerAppVersionProbe.UpdateRequirement? = null,
    val offerFullSyncAfterUpdate: Boolean = false,
)
