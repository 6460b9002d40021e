package com.lanlavo.fastsale.data.local.offline

/** Вид синхронизация в журнала: само качване или пълна. */
enum class OfflineSyncLogMode {
    UPLOAD_ONLY,
    FULL,
}
